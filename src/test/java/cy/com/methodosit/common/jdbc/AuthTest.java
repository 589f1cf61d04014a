/*
 * Inserts a small menu tree with ids from 900 up and asks Auth.canAccessFile which levels may open
 * which form files, then removes the rows afterwards. t_top has level 10 and its item t_own has
 * level 20, t_inherit under t_top has no level of its own, and t_free is a top item with no
 * levels.
 */
package cy.com.methodosit.common.jdbc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.util.Util;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The level rules of jdbc.Auth on menu rows of the test's own */
public class AuthTest {
	/**
	 * Level rows name their menu rows through ref_menu_id and are deleted first.
	 */
	private static final String DELETE = "delete from ref_menu_level where ref_menu_id >= 900; delete from ref_menu where id >= 900";
	private final Auth auth = new Auth();
	/**
	 * The form that asks for access, given as a path under the web root; the last check shows that
	 * a missing form refuses even level 00.
	 */
	private final String form = Util.getRootPath() + "/WEB-INF/xml/welcome.xml";

	@BeforeClass
	public static void menu() throws Exception {
		System.setProperty("JDBCConnectionPoolDisabled", "true");
		GlobalProperties.get("Lang");
		TestSql.run(DELETE + "; insert into ref_menu (id, menu, childof, type, href) values"
				+ " (900, 't_top', null, 'MENU', null), (901, 't_own', 't_top', 'ITEM', '?f=t_own.xml'),"
				+ " (902, 't_inherit', 't_top', 'ITEM', '?f=t_inherit.xml'), (903, 't_free', null, 'ITEM', '?f=t_free.xml');"
				+ " insert into ref_menu_level (ref_menu_id, user_level) values (900, '10'), (901, '20')");
	}

	@AfterClass
	public static void clean() throws Exception {
		TestSql.run(DELETE);
	}

	private boolean can(String level, String file) {
		return auth.canAccessFile(level, "offers", form, file);
	}

	@Test
	public void levelRules() {
		assertTrue("administrator", can("00", "t_none.xml"));
		assertFalse("empty level", can("", "t_own.xml"));
		assertFalse("no menu row", can("10", "t_none.xml"));
		assertTrue("own level", can("20", "t_own.xml"));
		// own.xml is only the tail of t_own.xml and must not match it.
		assertFalse("part of another item's file", can("20", "own.xml"));
		assertFalse("only other levels", can("10", "t_own.xml"));
		assertTrue("parent's level", can("10", "t_inherit.xml"));
		assertFalse("parent has other levels", can("20", "t_inherit.xml"));
		assertTrue("no levels at all", can("30", "t_free.xml"));
		assertFalse("missing file", auth.canAccessFile("00", "offers", form + ".missing", "welcome.xml.missing"));
	}
}
