package cy.com.methodosit.common.util;

import java.io.Writer;

/**
 * A Writer that collects what is written in an unsynchronized StringBuilder; toString() returns the text
 */
public class StringBuilderWriter extends Writer
{
	private final StringBuilder builder;

	public StringBuilderWriter(int capacity)
	{
		// capacity is only the initial size; the builder grows as text is written.
		builder = new StringBuilder(capacity);
	}

	public void write(char[] cbuf, int off, int len)
	{
		builder.append(cbuf, off, len);
	}

	public void write(String str)
	{
		// The string is appended directly. A null str appends "null", as StringBuilder does.
		builder.append(str);
	}

	public void flush()
	{
	}

	public void close()
	{
	}

	public String toString()
	{
		return builder.toString();
	}
}
