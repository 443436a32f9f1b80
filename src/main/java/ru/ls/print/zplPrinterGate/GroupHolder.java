/*
 * Keeps one group string per thread: setGroup stores it for the calling thread, getGroup reads it
 * back and clearGroup removes it.
 */
package ru.ls.print.zplPrinterGate;

public class GroupHolder {

	private static final ThreadLocal<String> group = new ThreadLocal<>();

	public static void setGroup( String _group ) {
		group.set( _group );
	}

	public static String getGroup() {
		return group.get();
	}

	public static void clearGroup() {
		group.remove();
	}
}
