package bravaro.GPS_Tag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Boot-completed receiver: starts W_service when the "startup" setting is on.
 */
public class W_startup extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context.getSharedPreferences("SETIINGS", Context.MODE_PRIVATE).getBoolean("startup", true)) {
			W_log.d("Starting service after boot");
			context.startService(new Intent(context, W_service.class));
		}
	}
}
