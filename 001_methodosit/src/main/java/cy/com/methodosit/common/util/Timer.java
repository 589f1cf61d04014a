/*
 * Measures elapsed milliseconds between successive mark calls, counting the first from class load,
 * using one shared static timestamp.
 */
package cy.com.methodosit.common.util;

public class Timer
{
	private static long lastTime;

	static
	{
		lastTime = System.currentTimeMillis();
	}

	public static String mark()
	{
		long time = lastTime;
		lastTime = System.currentTimeMillis();
		return (lastTime - time) + "";
	}
}
