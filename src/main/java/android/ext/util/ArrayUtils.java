/*
 * Two helpers for object arrays: a linear search by equals, and joining elements with a separator.
 */
package android.ext.util;

public final class ArrayUtils
{
	public static int indexOf(Object[] array, Object object)
	{
		for (int i = 0; i < array.length; i++)
		{
			if (array[i].equals(object))
			{
				return i;
			}
		}

		return -1;
	}

	public static String toString(Object[] array, String separator)
	{
		StringBuffer buf = new StringBuffer();

		for (Object obj : array)
		{
			// The separator is skipped while the output is still empty, so ["", "a"] joined with
			// "," gives "a".
			if (buf.length() > 0)
			{
				buf.append(separator);
			}

			buf.append(obj);
		}

		return buf.toString();
	}
}
