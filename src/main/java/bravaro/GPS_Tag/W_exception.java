package bravaro.GPS_Tag;

/**
 * Default uncaught-exception handler: writes the stack trace to the log through W_log, then hands
 * the exception on to the handler that was the default before the first W_exception.
 */
public class W_exception implements Thread.UncaughtExceptionHandler {

	/**
	 * Shared by every W_exception, so setting a new one again does not chain them.
	 */
	private static Thread.UncaughtExceptionHandler previous;

	public W_exception() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof W_exception)) {
			previous = current;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		W_log.d("Uncaught exception in thread " + thread.getName());
		W_log.d(ex);
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
