/*
 * Grants file access based only on whether xmlPath names an existing, readable regular file. The
 * userLevel, module and relativeFile arguments are ignored, and each failed check logs an error
 * before returning false.
 */
package cy.com.methodosit.common.toys;

import cy.com.methodosit.common.auth.Auth;

import java.io.File;

import org.apache.log4j.Logger;

public class NullAuth implements Auth
{
	final static private Logger log = Logger.getLogger(NullAuth.class);

	public boolean canAccessFile(String userLevel, String module, String xmlPath, String relativeFile)
	{
		File file = new File(xmlPath);
		if (!file.exists())
		{
			log.error("file " + xmlPath + " does not exist.");
			return false;
		}
		if (!file.isFile())
		{
			log.error("Path " + xmlPath + " is not a file.");
			return false;
		}
		if (!file.canRead())
		{
			log.error("file " + xmlPath + " is not readable.");
			return false;
		}
		return true;
	}
}
