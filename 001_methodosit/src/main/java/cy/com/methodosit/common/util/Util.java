/*
 * Static helpers used across the program. They create objects by class name, copy files and
 * streams, and install a class loader over jars found under the working directory. They also split
 * encoded parameter names, locate the install root and WEB-INF from file paths, and derive
 * download file names. The root path is cached in a static field, so a value set with setRootPath,
 * or found once by getRootPath, is reused by every later call.
 */
package cy.com.methodosit.common.util;

import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Util
{
	private final static Logger log = Logger.getLogger(Util.class);

	private Util()
	{
	} // just static method , no constructor

	/**
	 * Loads and instantiates the class through the current thread's context class loader, so jars
	 * added by addLibraryJars are visible. It returns null after logging when the class is
	 * missing, inaccessible or not instantiable.
	 */
	public static Object getInstance(String className)
	{
		Object instance = null;
		try
		{
			instance = Class.forName(className, true, Thread.currentThread().getContextClassLoader()).newInstance();
			// TODO: should we check if instance is of the expected class?
		}
		catch (ClassNotFoundException e)
		{
			log.error(e.toString());
		}
		catch (IllegalAccessException e)
		{
			log.error(e.toString());
		}
		catch (InstantiationException e)
		{
			log.error(e.toString());
		}
		return instance;
	}

	/**
	 * Same as the single-argument form, but each failure is also reported to messages; a null
	 * messages falls back to logging only.
	 */
	public static Object getInstance(String className, Message messages)
	{
		if (messages == null)
			return getInstance(className);

		Object instance = null;
		try
		{
			instance = Class.forName(className, true, Thread.currentThread().getContextClassLoader()).newInstance();
			// TODO: should we check if instance is of the expected class?
		}
		catch (ClassNotFoundException e)
		{
			log.error(e.toString());
			messages.error(e.toString());
		}
		catch (IllegalAccessException e)
		{
			log.error(e.toString());
			messages.error(e.toString());
		}
		catch (InstantiationException e)
		{
			log.error(e.toString());
			messages.error(e.toString());
		}
		return instance;
	}

	/**
	 * An existing destination is overwritten from offset 0 with source.size() bytes. Both channels
	 * are closed in finally even when the transfer throws.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException
	{
		if (!destFile.exists())
		{
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try
		{
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		}
		finally
		{
			if (source != null)
			{
				source.close();
			}
			if (destination != null)
			{
				destination.close();
			}
		}
	}

	/**
	 * Copies in 512-byte chunks until read returns 0 or -1. Output is flushed but neither stream
	 * is closed, so the caller keeps ownership of both.
	 */
	static public void copyStream(InputStream input, OutputStream output) throws IOException
	{
		final byte[] buf = new byte[512];
		int bytesRead;
		while ((bytesRead = input.read(buf)) > 0)
		{
			output.write(buf, 0, bytesRead);
		}
		output.flush();
	}

	/**
	 * Paths are relative to the process working directory. Readable entries of lib and WEB-INF/lib
	 * are collected, then WEB-INF/classes, and the result becomes a new URLClassLoader whose
	 * parent is the previous context loader.
	 */
	static public void addLibraryJars()
	{
		ArrayList<URL> classpath = new ArrayList<URL>();
		try
		{
			File libDir = new File("lib");
			if (libDir.isDirectory() && libDir.canRead())
			{
				File[] jars = libDir.listFiles();
				for (File jar : jars)
				{
					if (jar.canRead())
					{
						classpath.add(jar.toURI().toURL());
					}
				}
			}

			libDir = new File("WEB-INF/lib");
			if (libDir.isDirectory() && libDir.canRead())
			{
				File[] jars = libDir.listFiles();
				for (File jar : jars)
				{
					if (jar.canRead())
					{
						classpath.add(jar.toURI().toURL());
					}
				}
			}

			File classes = new File(new File("WEB-INF/classes").getCanonicalFile() + File.separator);
			classpath.add(classes.toURI().toURL());
		}
		catch (IOException e)
		{
			System.out.println(e.toString());
		}

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(classpath.toArray(new URL[classpath.size()]), loader));
	}

	/**
	 * The middle group is greedy, so "a_b_c_12" splits into "a", "b_c" and "12"; a name without a
	 * trailing numeric row, such as "amount", does not match and yields null.
	 */
	private final static Pattern namePattern = Pattern.compile("([^_]+)_(.*)_([0-9]+)");

	/**
	 * chops name_context_row into it's components
	 */
	static public String[] splitParameterName(String parameter)
	{
		Matcher matcher = namePattern.matcher(parameter);
		if (matcher.matches())
		{
			// 0 = control, 1 = context, 2 = row
			return new String[] { matcher.group(1), matcher.group(2), matcher.group(3) };
		}
		return null;
	}

	/**
	 * @param rootPath
	 *            the root path to set
	 */
	static public void setRootPath(String rootPath)
	{
		metaWareJRootPath = rootPath;
	}

	private static String metaWareJRootPath = null;

	/**
	 * returns the root path
	 */
	static public String getRootPath()
	{
		if (metaWareJRootPath != null)
			return metaWareJRootPath;

		// The properties file is found through Util's own class loader, and the root is three
		// levels above it: /app/WEB-INF/classes/MetaWareJ.properties gives /app.
		URL url = Util.class.getClassLoader().getResource("MetaWareJ.properties");
		if (url == null)
			return null;
		try
		{
			File file = new File(url.toURI());
			if (log.isDebugEnabled())
				log.debug("Found path:" + file.getParentFile().getParentFile().getParent());

			metaWareJRootPath = file.getParentFile().getParentFile().getParent();
			return metaWareJRootPath;
		}
		catch (URISyntaxException | IllegalArgumentException e)
		{
			log.error(e.toString());
		}
		return null;

	}

	/**
	 * Walks up from the file's parent until a directory named WEB-INF is found:
	 * "/app/WEB-INF/forms/a.xml" gives /app/WEB-INF, and null when no ancestor has that name.
	 */
	static public File findWEBINF(String xmlFile)
	{
		File file = new File(xmlFile);
		File parent = file.getParentFile();
		while (parent != null && !parent.getName().equals("WEB-INF"))
			parent = parent.getParentFile();
		return parent;
	}

	/**
	 * Returns the name of the topmost path component: "forms/sub/a.xml" gives "forms", and a bare
	 * "a.xml" gives "a.xml" itself.
	 */
	public static String findFirstDirectory(String xmlFile)
	{
		File file = new File(xmlFile);
		File parent = file.getParentFile();
		while (parent != null)
		{
			file = parent;
			parent = file.getParentFile();
		}
		return file.getName();
	}

	static public boolean isAndroid()
	{
		return "Dalvik".equals(System.getProperty("java.vm.name"));
	}

	/*
	 * The filename should be the name of the urf file, stripped of any preceding path and trailing xml extension. This is used for assigning a name to downloaded files.
	 */
	public static String getOutputFilename(ClientData clientData)
	{
		// Example: "forms/orders.xml" becomes "orders". The ".xml" match is case-sensitive, and
		// "metawarej" is used when there is no file or the path cannot be processed.
		String fileName = clientData.getFile();
		if (fileName == null)
			fileName = "metawarej";
		else
			try
			{
				fileName = new File(fileName).getName();
				if (fileName == null)
					fileName = "metawarej";
				if (fileName.endsWith(".xml"))
					fileName = fileName.substring(0, fileName.length() - 4);
			}
			catch (Exception e)
			{
				fileName = "metawarej";
			}
		return fileName;
	}

}
