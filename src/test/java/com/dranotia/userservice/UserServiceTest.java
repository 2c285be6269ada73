/*
 * Each test starts from a freshly reloaded directory and database via Example.start and calls
 * UserService. It then checks the outcome directly in the stores: preference and audit rows
 * through the shared DataSource, and LDAP attributes through the in-memory directory's entries.
 * Because start drops and reloads everything, no test depends on another's writes. The helpers
 * rows and audits flatten each result row into pipe-joined column values, so each expectation
 * reads as one string per row. The data holds customer numbers 1001 and 2002; the entry with 2002
 * has no account numbers and no stored preferences.
 */
package com.dranotia.userservice;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.naming.directory.BasicAttributes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One test a job of UserService, through the example's start-up against the stand-in hosts, and
 * the error paths that the jobs rest on.
 */
class UserServiceTest
{
	/**
	 * Replaced before every test, so no service state survives from one test to the next.
	 */
	private UserService service;

	@BeforeEach
	void start () throws Exception
	{
		// Both paths are relative, so they resolve against the working directory the tests run in.
		service = Example.start ("stubs/directory.ldif", "stubs/data.sql");
	}

	@Test
	void bindsWithTheGivenUsernameAndPassword ()
	{
		String dn = "uid=alice,ou=people,dc=example,dc=com";
		// Binding with one entry's DN and the right password still lets the service look up
		// another entry. With the wrong password, the construction at the next line does not
		// throw; the failure shows only as a RuntimeException from the lookup.
		assertEquals ("bob", new UserService (dn, "secret", Example.ldapUrl, Example.JNDI_URL).getUserByEmail ("bob@example.com").getUserid ());
		UserService wrong = new UserService (dn, "wrong", Example.ldapUrl, Example.JNDI_URL);
		assertThrows (RuntimeException.class, () -> wrong.getUserByEmail ("bob@example.com"));
	}

	@Test
	void findsAUserByEmail ()
	{
		User alice = service.getUserByEmail ("alice@example.com");
		// Both account numbers on the entry become keys of the accounts map.
		assertEquals ("1001", alice.getId ());
		assertEquals ("alice", alice.getUserid ());
		assertEquals (Set.of ("M1", "M2"), alice.getAccounts ().keySet ());
		// An address with no matching entry is expected to give null rather than an exception.
		assertNull (service.getUserByEmail ("nobody@example.com"));
	}

	@Test
	void findsAUserByEitherCustomerNumber ()
	{
		assertEquals ("alice", service.getUserByCustId ("1001").getUserid ());
		// This entry has no account numbers, so its map is empty, not null.
		User bob = service.getUserByCustId ("2002");
		assertEquals ("2002", bob.getId ());
		assertTrue (bob.getAccounts ().isEmpty ());
		assertNull (service.getUserByCustId ("9999"));
	}

	@Test
	void findsAUserByRemoteUser ()
	{
		assertEquals ("1001", service.getUserByRemoteUser ("alice").getId ());
		// An unknown remote user gives null as well.
		assertNull (service.getUserByRemoteUser ("nobody"));
	}

	@Test
	void fillsAUsersAccounts ()
	{
		Map <String, Account> accounts = service.getUserByEmail ("alice@example.com").getAccounts ();
		Account m1 = accounts.get ("M1");
		// The sold-to numbers are compared as a set because their order is not asserted;
		// companyAddress is checked as a one-element array.
		assertEquals (Set.of ("S11", "S12"), Set.copyOf (m1.soldToNumbers));
		assertArrayEquals (new String [] { "2 Main St" }, m1.companyAddress);
		// Joining the seven String fields in one assertion checks every detail the service filled
		// at once.
		assertEquals ("Paris|FR|Acme France|+33 1 40 00 00 00|EUR|SOLDTO|LEGAL", String.join ("|", m1.companyCity, m1.companyCountry,
			m1.companyName, m1.companyTelephone, m1.currency, m1.role, m1.type));
		assertEquals (List.of ("S21"), accounts.get ("M2").soldToNumbers);
		assertEquals ("Berlin", accounts.get ("M2").companyCity);
	}

	@Test
	void listsTheActiveAccountsAtEachLevel ()
	{
		// The second argument picks the level; each id selects the subset of M1 and M2 linked to
		// it at that level.
		assertEquals (Set.of ("M1", "M2"), service.getGlobalorDomesticorLegalLevelAccounts ("G1", "GLOBAL"));
		assertEquals (Set.of ("M1"), service.getGlobalorDomesticorLegalLevelAccounts ("D1", "DOMESTIC"));
		assertEquals (Set.of ("M2"), service.getGlobalorDomesticorLegalLevelAccounts ("L2", "LEGAL"));
	}

	@Test
	void namesACompanyAtEachLevel ()
	{
		assertEquals ("Acme Global", service.getCompany ("G1", "GLOBAL"));
		assertEquals ("Acme France Holding", service.getCompany ("D1", "DOMESTIC"));
		assertEquals ("Acme Deutschland", service.getCompany ("L2", "LEGAL"));
		// A level other than GLOBAL, DOMESTIC or LEGAL gives null rather than an error.
		assertNull (service.getCompany ("G1", "REGION"));
	}

	@Test
	void readsAPreferencesConfiguration () throws Exception
	{
		// The result maps the store, LDAP or DB, to the attribute or column name. An empty
		// preference name still finds the DB entry for KEY1, while an unknown key, an unknown name
		// or GLOBAL_THEME gives null.
		assertEquals (Map.of ("LDAP", "theme"), service.getPref ("THEME", "KEY1"));
		assertEquals (Map.of ("DB", "language"), service.getPref ("", "KEY1"));
		assertNull (service.getPref ("THEME", "NOKEY"));
		assertNull (service.getPref ("COLOUR", "KEY1"));
		assertNull (service.getPref ("GLOBAL_THEME", "KEY1"));
	}

	@Test
	void setsAPreferenceByEmail () throws Exception
	{
		// LANGUAGE lands in a database row under the customer number and THEME in a directory
		// attribute, matching the stores getPref reports. Each call adds one audit row that
		// records the uid.
		service.setUserPrefByEmail ("alice@example.com", "LANGUAGE", "fr", "KEY1");
		service.setUserPrefByEmail ("alice@example.com", "THEME", "light", "KEY1");
		assertEquals (List.of ("fr"), rows ("select VALUE from idmda.STORE_USER_PREFERENCES where USERNUMBER=? and NAME=?", "1001", "language"));
		assertEquals ("light", ldap ("alice", "theme"));
		assertEquals (List.of ("alice|LANGUAGE|CREATE/UPDATE|KEY1", "alice|THEME|CREATE/UPDATE|KEY1"), audits ());
	}

	@Test
	void setsAPreferenceByCustomerNumber () throws Exception
	{
		// The same split is reached through the customer number, and the audit rows still record
		// the uid rather than the number.
		service.setUserPrefByCustId ("2002", "LANGUAGE", "de", "KEY1");
		service.setUserPrefByCustId ("2002", "THEME", "dark", "KEY1");
		assertEquals (List.of ("de"), rows ("select VALUE from idmda.STORE_USER_PREFERENCES where USERNUMBER=? and NAME=?", "2002", "language"));
		assertEquals ("dark", ldap ("bob", "theme"));
		assertEquals (List.of ("bob|LANGUAGE|CREATE/UPDATE|KEY1", "bob|THEME|CREATE/UPDATE|KEY1"), audits ());
	}

	@Test
	void deletesAPreferenceByEmail () throws Exception
	{
		service.deleteUserPrefByEmail ("alice@example.com", "LANGUAGE", "KEY1");
		service.deleteUserPrefByEmail ("alice@example.com", "THEME", "KEY1");
		// After both deletions only the currency row remains for 1001, and the theme attribute is
		// gone.
		assertEquals (List.of ("currency"), rows ("select NAME from idmda.STORE_USER_PREFERENCES where USERNUMBER=?", "1001"));
		assertNull (ldap ("alice", "theme"));
		assertEquals (List.of ("alice|LANGUAGE|DELETE|KEY1", "alice|THEME|DELETE|KEY1"), audits ());
	}

	@Test
	void deletesAPreferenceByCustomerNumber () throws Exception
	{
		// The reverse order gives the same end state, so neither deletion depends on the other
		// having run.
		service.deleteUserPrefByCustId ("1001", "THEME", "KEY1");
		service.deleteUserPrefByCustId ("1001", "LANGUAGE", "KEY1");
		assertNull (ldap ("alice", "theme"));
		assertEquals (List.of ("currency"), rows ("select NAME from idmda.STORE_USER_PREFERENCES where USERNUMBER=?", "1001"));
		assertEquals (List.of ("alice|THEME|DELETE|KEY1", "alice|LANGUAGE|DELETE|KEY1"), audits ());
	}

	@Test
	void deletesTheFirstConfiguredPreferenceByEmail () throws Exception
	{
		// With KEY1, deleting all removes only the database language row; the theme attribute
		// keeps its value and a single audit row names LANGUAGE.
		service.deleteAllUserPrefByEmailId ("alice@example.com", "KEY1");
		assertEquals (List.of ("currency"), rows ("select NAME from idmda.STORE_USER_PREFERENCES where USERNUMBER=?", "1001"));
		assertEquals ("dark", ldap ("alice", "theme"));
		assertEquals (List.of ("alice|LANGUAGE|DELETE All|KEY1"), audits ());
	}

	@Test
	void deletesTheFirstConfiguredPreferenceByCustomerNumber () throws Exception
	{
		// With KEY2 the same call removes the directory theme instead, so the key decides which
		// stored preference goes.
		service.deleteAllUserPrefByCustID ("1001", "KEY2");
		assertNull (ldap ("alice", "theme"));
		assertEquals (List.of ("alice|THEME|DELETE All|KEY2"), audits ());
	}

	@Test
	void addsReplacesAndRemovesADirectoryAttribute () throws Exception
	{
		String dn = "uid=bob,ou=people,dc=example,dc=com";
		// true makes attribute IDs case-insensitive; this argument is meant to tell the call
		// whether the entry already holds the attribute.
		BasicAttributes without = new BasicAttributes (true);
		BasicAttributes with = new BasicAttributes ("theme", "dark", true);
		// Absent plus a value adds the attribute; present plus a value replaces it; present plus
		// empty removes it. Absent plus empty changes nothing and returns false.
		assertTrue (service.updatPrefLDAP (without, dn, "theme", "dark"));
		assertEquals ("dark", ldap ("bob", "theme"));
		assertTrue (service.updatPrefLDAP (with, dn, "theme", "light"));
		assertEquals ("light", ldap ("bob", "theme"));
		assertFalse (service.updatPrefLDAP (without, dn, "theme", ""));
		assertTrue (service.updatPrefLDAP (with, dn, "theme", ""));
		assertNull (ldap ("bob", "theme"));
	}

	@Test
	void leavesNoDirectoryConnectionOpen () throws Exception
	{
		// The directory serves three connections (Example.start), so each call must release its own.
		for (int i = 0; i < 3; i++)
		{
			// Eighteen calls in all, far more than the three connections allowed, so the final
			// lookup succeeds only if each call releases what it opens.
			service.setUserPrefByEmail ("alice@example.com", "THEME", "light", "KEY1");
			service.deleteUserPrefByEmail ("alice@example.com", "THEME", "KEY1");
			service.setUserPrefByCustId ("1001", "THEME", "light", "KEY1");
			service.deleteUserPrefByCustId ("1001", "THEME", "KEY1");
			service.deleteAllUserPrefByEmailId ("alice@example.com", "KEY2");
			service.deleteAllUserPrefByCustID ("1001", "KEY2");
		}
		assertEquals ("alice", service.getUserByEmail ("alice@example.com").getUserid ());
	}

	@Test
	void readsAllOfACustomersStoredPreferences () throws Exception
	{
		// H2's session count is compared before and after; a connection left open would raise it.
		List <String> sessions = rows ("select count(*) from information_schema.sessions");
		assertEquals (Map.of ("language", "en", "currency", "EUR"), service.getAllDBPreferecesByCustId ("1001"));
		// A customer with nothing stored gives an empty map, not null.
		assertTrue (service.getAllDBPreferecesByCustId ("2002").isEmpty ());
		assertEquals (sessions, rows ("select count(*) from information_schema.sessions"));
	}

	@Test
	void readsOneOfACustomersStoredPreferences () throws Exception
	{
		List <String> sessions = rows ("select count(*) from information_schema.sessions");
		assertEquals (Map.of ("language", "en"), service.getDBPreferecesByCustId ("1001", "language"));
		// A preference that is not stored gives an empty map as well.
		assertTrue (service.getDBPreferecesByCustId ("1001", "theme").isEmpty ());
		assertEquals (sessions, rows ("select count(*) from information_schema.sessions"));
	}

	@Test
	void writesAnAuditRow () throws Exception
	{
		service.audit ("alice", "THEME", "CREATE/UPDATE", "KEY1");
		// The empty preference name is expected to be recorded as THEME, the preference that
		// deleting all under KEY2 removes.
		service.audit ("bob", "", "DELETE All", "KEY2");
		assertEquals (List.of ("alice|THEME|CREATE/UPDATE|KEY1", "bob|THEME|DELETE All|KEY2"), audits ());
		// Each action date must read as dd/dd/yyyy followed by hh:mm:ss.
		for (String date : rows ("select ACTIONDATE from idmda.AUDIT_USER_SERVICE"))
			assertTrue (date.matches ("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"), date);
	}

	@Test
	void returnsEarlyWithNoDatabase () throws Exception
	{
		// With no JNDI name the service reads no database. Accounts keep null details, and the
		// remote-user lookup gives null. Level lookups come back empty or null, and setting a
		// preference leaves the loaded theme as it was.
		UserService noDatabase = new UserService (null, null, Example.ldapUrl, null);
		assertNull (noDatabase.getUserByEmail ("alice@example.com").getAccounts ().get ("M1").companyName);
		assertNull (noDatabase.getUserByRemoteUser ("alice"));
		assertTrue (noDatabase.getGlobalorDomesticorLegalLevelAccounts ("G1", "GLOBAL").isEmpty ());
		assertNull (noDatabase.getCompany ("G1", "GLOBAL"));
		assertNull (noDatabase.getPref ("THEME", "KEY1"));
		noDatabase.setUserPrefByEmail ("alice@example.com", "THEME", "light", "KEY1");
		assertEquals ("dark", ldap ("alice", "theme"));
		assertTrue (noDatabase.getAllDBPreferecesByCustId ("1001").isEmpty ());
	}

	@Test
	void refusesAnUnknownUserOrOneWithoutACustomerNumber () throws Exception
	{
		// An unknown email, an entry without a customer number and an unknown customer number each
		// raise CustomException. Afterwards the two seeded rows are unchanged and no audit row
		// exists.
		assertThrows (CustomException.class, () -> service.setUserPrefByEmail ("nobody@example.com", "LANGUAGE", "fr", "KEY1"));
		assertThrows (CustomException.class, () -> service.setUserPrefByEmail ("carol@example.com", "LANGUAGE", "fr", "KEY1"));
		assertThrows (CustomException.class, () -> service.setUserPrefByCustId ("9999", "LANGUAGE", "fr", "KEY1"));
		assertThrows (CustomException.class, () -> service.deleteUserPrefByEmail ("nobody@example.com", "LANGUAGE", "KEY1"));
		assertThrows (CustomException.class, () -> service.deleteUserPrefByCustId ("9999", "LANGUAGE", "KEY1"));
		assertThrows (CustomException.class, () -> service.deleteAllUserPrefByEmailId ("nobody@example.com", "KEY1"));
		assertThrows (CustomException.class, () -> service.deleteAllUserPrefByCustID ("9999", "KEY1"));
		assertEquals (List.of ("1001|language|en", "1001|currency|EUR"), rows ("select * from idmda.STORE_USER_PREFERENCES"));
		assertEquals (List.of (), audits ());
	}

	@Test
	void auditsNoDeletionOfAPreferenceThatIsNotStored () throws Exception
	{
		// Deleting a preference that 2002 never stored, or a theme attribute the entry does not
		// hold, writes no audit row.
		service.deleteUserPrefByCustId ("2002", "LANGUAGE", "KEY1");
		service.deleteUserPrefByEmail ("bob@example.com", "THEME", "KEY1");
		assertEquals (List.of (), audits ());
	}

	@Test
	void reportsADatabaseFailureWhileDeleting () throws Exception
	{
		try (Connection conn = Example.dataSource.getConnection ())
		{
			// With the table gone every database deletion fails, and each method is expected to
			// report CustomException without auditing.
			conn.createStatement ().execute ("DROP TABLE idmda.STORE_USER_PREFERENCES");
		}
		assertThrows (CustomException.class, () -> service.deleteUserPrefByEmail ("alice@example.com", "LANGUAGE", "KEY1"));
		assertThrows (CustomException.class, () -> service.deleteUserPrefByCustId ("1001", "LANGUAGE", "KEY1"));
		assertThrows (CustomException.class, () -> service.deleteAllUserPrefByEmailId ("alice@example.com", "KEY1"));
		assertThrows (CustomException.class, () -> service.deleteAllUserPrefByCustID ("1001", "KEY1"));
		assertEquals (List.of (), audits ());
	}

	private static List <String> audits () throws SQLException
	{
		// Columns in the order the expectations join them: uid, preference, action, key.
		return rows ("select EMAIL, PREFRENCE, ACTION, APP_SHARED_KEY from idmda.AUDIT_USER_SERVICE");
	}

	private static List <String> rows (String sql, String... args) throws SQLException
	{
		List <String> rows = new ArrayList <> ();
		// Each call opens and closes its own connection through the shared DataSource.
		try (Connection conn = Example.dataSource.getConnection (); PreparedStatement query = conn.prepareStatement (sql))
		{
			for (int i = 0; i < args.length; i++)
				query.setString (i + 1, args [i]);
			ResultSet rs = query.executeQuery ();
			while (rs.next ())
			{
				StringJoiner row = new StringJoiner ("|");
				// JDBC columns are numbered from 1, and a null value joins as the text null.
				for (int i = 1; i <= rs.getMetaData ().getColumnCount (); i++)
					row.add (rs.getString (i));
				rows.add (row.toString ());
			}
		}
		return rows;
	}

	private static String ldap (String uid, String attribute) throws Exception
	{
		// Gives the attribute's first value, or null when the entry lacks it; an entry that does
		// not exist makes getEntry return null, and the chained call then throws.
		return Example.directory.getEntry ("uid=" + uid + ",ou=people,dc=example,dc=com").getAttributeValue (attribute);
	}
}
