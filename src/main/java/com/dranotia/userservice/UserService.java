/*
 * Looks up users and company accounts, and reads, writes and deletes per-user preferences. It uses
 * an LDAP directory configured by ldapEnv and a database DataSource found under java:/comp/env by
 * the name in jndiUrl. User lookups open a directory context per call and hand it, with a search
 * filter, to the User constructor. Each preference write or delete first resolves the user. It
 * then asks getPref which destinations and stored names the preference maps to for a shared key,
 * writes STORE_USER_PREFERENCES or the user's directory entry through updatPrefLDAP, and calls
 * audit on success. Most database methods hold their JNDI and JDBC objects in the shared fields
 * ctx, conn, stmt and rs and close them in finally.
 */
package com.dranotia.userservice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.sql.DataSource;

public class UserService
{
   private static final Logger LOGGER = Logger.getLogger (UserService.class.getName ());

   /**
    * Built once by the constructor and passed to every new InitialDirContext, so all directory
    * operations share the same server URL, bind identity and pooling setting.
    */
   private Hashtable <Object, Object> ldapEnv;
   /**
    * JNDI name of the DataSource, looked up relative to java:/comp/env; when null,
    * populateAccounts, getEmailByRemoteUser, getGlobalorDomesticorLegalLevelAccounts, getCompany
    * and getPref return before opening any context.
    */
   protected String jndiUrl;

   /**
    * Enriches the Account objects already in accountMap, keyed by account id, from two queries
    * that share one placeholder list. Sold-to rows add to each account's soldToNumbers, and
    * company detail rows overwrite its address, city, country, name, telephone, currency, role and
    * type. Rows are matched back to accounts by their id column, which the IN list limits to the
    * map's keys. SQL and naming failures surface as RuntimeException.
    */
   void populateAccounts (HashMap <String, Account> accountMap)
   {
		// The empty-map return also matters because the loop below would leave mdmIds null, and
		// appending a null StringBuffer writes the text "null", giving "in (null)".
		if (jndiUrl == null || accountMap.isEmpty ())
			return;

	   // Builds one placeholder per key; three keys give "?,?,?". Both queries below bind the keys
	   // in the same keySet order. The map is not modified in between, so each placeholder gets
	   // the same key both times.
	   StringBuffer mdmIds = null;
	   for (String id : accountMap.keySet ()) {
   		if (mdmIds == null) mdmIds = new StringBuffer ("?");
   		else mdmIds.append (",?");
	   }

	   try {
		   // The context and connection go into the shared fields so the finally block below can
		   // close them whichever step fails.
		   ctx   = new InitialContext ();
		   Context envContext = (Context)ctx.lookup ("java:/comp/env");
		   DataSource ds = (DataSource)envContext.lookup (jndiUrl);
		   conn = ds.getConnection ();

		   StringBuffer sql = new StringBuffer ();
		   // With the three-key example the statement ends "in (?,?,?)", and the loop below binds
		   // the keys to positions 1, 2 and 3 in keySet order.
		   sql.append ("select mdm_acc_number, company_sold_to from IDMDA.COMPANY_MDMACC_SOLDTO where mdm_acc_number in (").append (mdmIds).append (")");
		   PreparedStatement query = conn.prepareStatement (sql.toString ());
		   // Recorded in the shared field so that the finally block closes it.
		   stmt = query;
		   int index = 1;
		   for (String id : accountMap.keySet ())
			   query.setString (index++, id);
		   rs = query.executeQuery ();

		   // An account may have several sold-to rows; each row passes its company_sold_to value
		   // to that account's soldToNumbers.add.
		   while (rs.next ()) {
			   String id = rs.getString ("mdm_acc_number");
			   String soldTo = rs.getString ("company_sold_to");
			   LOGGER.info ("Found sold-to: " + soldTo);
			   accountMap.get (id).soldToNumbers.add (soldTo);
		   }

		   rs.close ();

		   // Clearing the buffer reuses it for the second query; mdmIds is reused unchanged, so
		   // the placeholder count again equals the key count.
		   sql.setLength (0);
		   sql.append ("select * from idmda.company_detail where company_da_id in (").append (mdmIds).append (")");

		   // The first result set was closed above. The first statement is closed here before stmt
		   // is pointed at the second query.
		   stmt.close ();
		   query = conn.prepareStatement (sql.toString ());
		   stmt = query;
		   index = 1;
		   for (String id : accountMap.keySet ())
			   query.setString (index++, id);
		   rs = query.executeQuery ();

		   // company_da_id is matched against the same keys, so each detail row updates an account
		   // the caller put in the map. If two detail rows share an id, the later row's values
		   // overwrite the earlier ones.
		   while (rs.next ()) {
			   String id      = rs.getString ("company_da_id");
			   Account a      = accountMap.get (id);
				// Only the street column is kept, as a one-element address array that replaces any
				// array the account held before.
				a.companyAddress = new String [] { rs.getString ("company_street") };
			   a.companyCity = rs.getString ("company_city");
			   a.companyCountry = rs.getString ("company_country");
			   a.companyName = rs.getString ("company_legal_name");
			   a.companyTelephone = rs.getString ("company_primary_telephone");
			   a.currency = rs.getString ("company_currency");
			   a.role = rs.getString ("company_role");
			   a.type = rs.getString ("company_type");
		   }
		   System.out.println ("29" );
	   }
	   catch (SQLException ex) {
		   // Both checked failures are wrapped unchecked, so callers see a RuntimeException whose
		   // cause is the SQLException or NamingException.
		   throw new RuntimeException (ex);
	   }
	   catch (NamingException ex) {
		   throw new RuntimeException (ex);
	   }
	   finally {
		   System.out.println ("30" );
		   // Each close sits in its own try, so a failure closing one resource still lets the
		   // later ones close; the order is result set, statement, connection, context, the
		   // reverse of opening.
		   try {if ( rs != null) rs.close ();} catch (Throwable ignore){}
         try {if (stmt != null) stmt.close ();} catch (Throwable ignore){}
		   try {if (conn != null) conn.close ();} catch (Throwable ignore){}
		   try {if (ctx  != null) ctx.close ();} catch (Throwable ignore){}
	   }
   }

	/**
	 * Shared by most database methods: each assigns the ones it uses and closes them in its
	 * finally block, so these fields hold per-call resources rather than lasting state.
	 */
	InitialContext ctx    = null;
   Connection conn  = null;
	Statement stmt   = null;
	ResultSet rs     = null;

   /**
    * Stores the DataSource name and builds the LDAP environment once; no connection is opened
    * here. A null username leaves out all authentication properties, so contexts are created
    * without a simple bind; otherwise the username and password are sent with simple
    * authentication.
    */
   public UserService (String ldapUsername, String ldapPassword, String ldapUrl, String jdbcJndiUrl)
   {
		jndiUrl = jdbcJndiUrl;

		ldapEnv = new Hashtable<> ();

		// Selects the JDK's built-in LDAP service provider.
		ldapEnv.put (Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		ldapEnv.put (Context.PROVIDER_URL, ldapUrl);

		if( ldapUsername != null) {
			ldapEnv.put (Context.SECURITY_AUTHENTICATION, "simple");
			ldapEnv.put (Context.SECURITY_PRINCIPAL, ldapUsername);
			ldapEnv.put (Context.SECURITY_CREDENTIALS, ldapPassword);
		}

		// Turns on the JDK LDAP provider's connection pooling, so the many short-lived contexts
		// this class opens can reuse pooled connections instead of each opening its own.
		ldapEnv.put ("com.sun.jndi.ldap.connect.pool", "true");
   }

	/**
	 * convert remote user to an email address
	 */
	public User getUserByRemoteUser (String remoteUser)
	{
		// The remote user is first mapped to an email through the user_ table; when jndiUrl is
		// null or no row matches, null is passed on to getUserByEmail.
		return getUserByEmail (getEmailByRemoteUser (remoteUser));
	}

   /**
    * @param email
    *          the e-mail address to be looked up in the Directory
    *
    * @return user object
    */
	public User getUserByEmail (String email)
	{
		// A fresh directory context is opened from ldapEnv and closed in finally once the User
		// constructor returns; that constructor gets the open context, the mail filter, its
		// one-element argument array and this service. A NamingException becomes a
		// RuntimeException, while UserNotFoundException, which the constructor can throw, turns
		// into a null result.
		InitialDirContext rootCtx = null;

		try
		{
			rootCtx = new InitialDirContext (ldapEnv);
			return new User (rootCtx, "(mail={0})", new Object[]
			{ email }, this);
		}
		catch (NamingException e)
		{
			throw new RuntimeException (e);
		}
		catch (UserNotFoundException e)
		{
			return null;
		}
		finally
		{
			if (rootCtx != null)
			{
				try
				{
					rootCtx.close ();
				}
				catch (NamingException e)
				{

				}
			}
		}
   }
    public User getUserByCustId (String userNumber)
   {
		// Same flow as getUserByEmail, but the filter matches entries whose lexcustuid or
		// employeeNumber equals userNumber; the single argument fills both {0} slots.
		InitialDirContext rootCtx = null;

		try
		{
			rootCtx = new InitialDirContext (ldapEnv);
			return new User (rootCtx, "(|(lexcustuid={0})(employeeNumber={0}))", new Object[]
			{ userNumber }, this);
		}
		catch (NamingException e)
		{
			throw new RuntimeException (e);
		}
		catch (UserNotFoundException e)
		{
			return null;
		}
		finally
		{
			if (rootCtx != null)
			{
				try
				{
					rootCtx.close ();
				}
				catch (NamingException e)
				{

				}
			}
		}
   }

	/**
	 * Reads the emailaddress column of user_ for the given userid, returning null when jndiUrl is
	 * null or no row matches. It prepares into the local Pstmt rather than the shared stmt field,
	 * so its finally closes Pstmt, rs, conn and ctx.
	 */
	protected String getEmailByRemoteUser (String remoteUser)
	{
		String result = null;

		if (jndiUrl == null) return result;

		PreparedStatement Pstmt = null;

		try
		{
			ctx = new InitialContext ();
			Context envContext = (Context) ctx.lookup ("java:/comp/env");
			DataSource ds = (DataSource) envContext.lookup (jndiUrl);
			conn = ds.getConnection ();

			Pstmt = conn.prepareStatement ("select emailaddress from user_ where userid=?");

			Pstmt.setString (1, remoteUser);

			rs = Pstmt.executeQuery ();

			// If several rows share the userid, only the first one the database returns is used.
			if (rs.next ())
			{
				result = rs.getString ("emailaddress");
			}
		}
		catch (SQLException ex)
		{
			throw new RuntimeException (ex);
		}
		catch (NamingException ex)
		{
			throw new RuntimeException (ex);
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close ();
			} catch (Throwable ignore)
			{
			}
			try
			{
				if (Pstmt != null)
					Pstmt.close ();
			} catch (Throwable ignore)
			{
			}
			try
			{
				if (conn != null)
					conn.close ();
			} catch (Throwable ignore)
			{
			}
			try
			{
				if (ctx != null)
					ctx.close ();
			} catch (Throwable ignore)
			{
			}
		}

		return result;
   }

	/**
	 * Returns the company_da_id values of active companies (status 'A') whose identifier at the
	 * given level equals companymdmId. The TreeSet sorts the ids and drops duplicates; an empty
	 * set means no match or no DataSource. SQL and naming failures surface as RuntimeException.
	 */
	public Set <String> getGlobalorDomesticorLegalLevelAccounts (String companymdmId, String userLevel)
	{
		if (jndiUrl == null) return new TreeSet <> ();

		Set <String> accountIdsSet = new TreeSet <> ();

		try
		{
			ctx   = new InitialContext ();
			Context envContext = (Context) ctx.lookup ("java:/comp/env");
			DataSource ds = (DataSource) envContext.lookup (jndiUrl);
			conn = ds.getConnection ();

			StringBuffer sql = new StringBuffer ();

			sql.append ("select company_da_id from idmda.company_detail where  ");
			// userLevel must be exactly "GLOBAL", "DOMESTIC" or "LEGAL", compared
			// case-sensitively. For example "DOMESTIC" yields "... where
			// company_mdm_domestic_ult_no =? and company_status='A'". Any other value, including
			// null or "global", appends no condition, so the clause starts with "and", and the
			// resulting SQLException surfaces as a RuntimeException.
			if ("GLOBAL".equals (userLevel))
			{
				sql.append ("company_mdm_global_ult_no =? ");
			}
			else if ("DOMESTIC".equals (userLevel))
			{
				sql.append ("company_mdm_domestic_ult_no =? ");
			}
			else if ("LEGAL".equals (userLevel))
			{
				sql.append ("company_mdm_id =? ");
			}

			sql.append ("and company_status='A'");
			System.out.println ("sql query ::" + sql);
			PreparedStatement query = conn.prepareStatement (sql.toString ());
			stmt = query;
			// Each level branch adds exactly one placeholder, so companymdmId binds to position 1
			// whichever branch ran.
			query.setString (1, companymdmId);
			rs = query.executeQuery ();


			while (rs.next ())
			{
				String id = rs.getString ("company_da_id");
				accountIdsSet.add (id);
			}

			rs.close ();

		}
		catch (SQLException ex)
		{
			throw new RuntimeException (ex);
		}
		catch (NamingException ex)
		{
			throw new RuntimeException (ex);
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close ();
			} catch (Throwable ignore)
			{
			}
			try
			{
				if (stmt != null)
					stmt.close ();
			} catch (Throwable ignore)
			{
			}
			try
			{
				if (conn != null)
					conn.close ();
			} catch (Throwable ignore)
			{
			}
			try
			{
				if (ctx != null)
					ctx.close ();
			} catch (Throwable ignore)
			{
			}
		}
		 return accountIdsSet;
	}

	/**
	 * Fetch company name
	 */
	public String getCompany (String companymdmId, String userLevel)
	{
		// Returns the name stored for companymdmId at the given level: the global ultimate name,
		// the domestic ultimate name or the legal name, from an active row where that name is not
		// null. Any failure is logged as a warning rather than thrown, and company is returned as
		// it stood, normally null.
		if (jndiUrl == null) return null;

		String company = null;

		try
		{
			ctx   = new InitialContext ();
			Context envContext = (Context) ctx.lookup ("java:/comp/env");
			DataSource ds = (DataSource) envContext.lookup (jndiUrl);
			conn = ds.getConnection ();

			StringBuffer sql = new StringBuffer ();
			System.out.println ("36");
			// Each branch selects a different name column with the same single placeholder;
			// rownum=1 is Oracle's row-number pseudo-column and limits the result to one matching
			// row. An unlisted userLevel leaves only "and company_status='A'" in the buffer, so
			// the warning path returns null.
			if ("GLOBAL".equals (userLevel))
			{
				sql.append ("select company_mdm_global_ult_name from idmda.company_detail where company_mdm_global_ult_name is not null and ");
				sql.append (" rownum=1 and company_mdm_global_ult_no =? ");
			}
			else if ("DOMESTIC".equals (userLevel))
			{
				sql.append ("select company_mdm_domestic_ult_name from idmda.company_detail where  company_mdm_domestic_ult_name is not null and ");
				sql.append (" rownum=1 and company_mdm_domestic_ult_no =? ");
			}
			else if ("LEGAL".equals (userLevel))
			{
				sql.append ("select company_legal_name from idmda.company_detail where  company_legal_name is not null and ");
				sql.append (" rownum=1 and company_mdm_id =? ");
			}


			sql.append ("and company_status='A'");
			System.out.println ("sql query ::" + sql);
			PreparedStatement query = conn.prepareStatement (sql.toString ());
			stmt = query;
			query.setString (1, companymdmId);
			rs = query.executeQuery ();

			 // Because rownum=1 caps the result at one row, this loop runs at most once; column 1
			 // is the single selected name column whichever branch ran.
			 while (rs.next ())
			{
				company = rs.getString (1);
			}
			 System.out.println ("38");
			 System.out.println ("Company Name :: " + company);

			rs.close ();

		}
		catch (SQLException ex)
		{
			LOGGER.warning ("SQL Exception getting company... no DB configured with User Service");
		}
		catch (NamingException ex)
		{
			LOGGER.warning ("Naming Exception getting company... no DB configured with User Service");
		}
		catch (Throwable t)
		{
			LOGGER.warning ("Naming Exception getting company... no DB configured with User Service");
		}
		finally
		{
			System.out.println ("39");
			try
			{
				if (rs != null)
					rs.close ();
			} catch (Throwable ignore)
			{
			}
			try
			{
				if (stmt != null)
					stmt.close ();
			} catch (Throwable ignore)
			{
			}
			try
			{
				if (conn != null)
					conn.close ();
			} catch (Throwable ignore)
			{
			}
			try
			{
				if (ctx != null)
					ctx.close ();
			} catch (Throwable ignore)
			{
			}
		}

	 return company;
	}



	/**
	 * Resolves the user by email, asks getPref where prefName is stored for ShareKey, and writes
	 * value to each destination: the STORE_USER_PREFERENCES table for "DB", the user's directory
	 * attribute for anything else. Audits CREATE/UPDATE when status ends true. CustomException is
	 * rethrown; any other exception is logged at info level and the method returns normally.
	 */
	public void setUserPrefByEmail (String emailID, String prefName, String value, String ShareKey) throws CustomException
   {
		boolean status = false;
		try
		{
			User usr = getUserByEmail (emailID);

			// When the email is unknown, getUserByEmail returns null.
			if (usr == null || usr.getId () == null)
			{
				throw new CustomException ("Invalid user", "GEN_ERROR");
			}

			// getPref maps destination to stored name, so a preference configured as (DB, theme)
			// and (LDAP, themeAttr) yields {DB=theme, LDAP=themeAttr}, and both branches below run
			// in HashMap order.
			HashMap preference = getPref (prefName, ShareKey);
			// A null map, returned when jndiUrl is null or getPref swallowed an error, means
			// nothing is written and nothing is audited.
			if (preference != null)
			{

				Set setpref = preference.entrySet ();
				Iterator itrpref = setpref.iterator ();
				while (itrpref.hasNext ())
				{
					Map.Entry destinationAndName = (Map.Entry) itrpref.next ();
					String destination = (String) destinationAndName.getKey (); //query DB=database Ldap is for Attribute
					String name = (String) destinationAndName.getValue ();
					// Only "DB" in any letter case selects the database; every other destination
					// value takes the directory branch.
					if ("DB".equalsIgnoreCase (destination))
					{
						try
						{

							try
							{
								ctx = new InitialContext ();
								Context envContext = (Context) ctx.lookup ("java:/comp/env");
								DataSource ds = (DataSource) envContext.lookup (jndiUrl);
								conn = ds.getConnection ();
								String sql;
								// Auto-commit is off so the existence check and the write are
								// committed together by the commit in the finally block below.
								conn.setAutoCommit (false);

								// The existence check chooses the write: a row with this user
								// number and name gets its VALUE replaced, otherwise a new row is
								// inserted. The user id is bound as its String.valueOf text.
								sql = "select NAME from idmda.STORE_USER_PREFERENCES where USERNUMBER=?  AND NAME =?";
								PreparedStatement query = conn.prepareStatement (sql);
								stmt = query;
								query.setString (1, String.valueOf (usr.getId ()));
								query.setString (2, name);
								rs = query.executeQuery ();
								if (rs.next ())
								{
									sql = "UPDATE idmda.STORE_USER_PREFERENCES SET VALUE =?  where USERNUMBER=?  AND NAME =?";
									try (PreparedStatement update = conn.prepareStatement (sql))
									{
										update.setString (1, value);
										update.setString (2, String.valueOf (usr.getId ()));
										update.setString (3, name);
										update.executeUpdate ();
									}
								}
								else
								{
									sql = "INSERT INTO idmda.STORE_USER_PREFERENCES(USERNUMBER,NAME,VALUE) VALUES(?,?,?)";
									try (PreparedStatement insert = conn.prepareStatement (sql))
									{
										insert.setString (1, String.valueOf (usr.getId ()));
										insert.setString (2, name);
										insert.setString (3, value);
										insert.executeUpdate ();
									}

								}

							}
							catch (SQLException ex)
							{
								// SQL failures map to SQL_ERROR; any other exception in this
								// block, such as a failed DataSource lookup, maps to "Invalid
								// user" with GEN_ERROR.
								throw new CustomException ("SQL Exception", "SQL_ERROR");

							}
							catch (Exception ex)
							{
								throw new CustomException ("Invalid user", "GEN_ERROR");
							}
						}
						finally
						{
							try
							{
								// Commit precedes the closes, so the select and the write are
								// committed on this connection before it is released.
								conn.commit ();
								if (rs != null)
									rs.close ();
								if (stmt != null)
									stmt.close ();
								if (conn != null)
									conn.close ();
								if (ctx != null)
									ctx.close ();
							}
							catch (Throwable ignore)
							{
							}

						}
						// Reached only when the block above threw nothing, since both catches
						// rethrow.
						status = true;


					} // end of database Condition
					else
					{
						DirContext rootCtx = null;
						try
						{
							rootCtx = new InitialDirContext (ldapEnv);
							SearchControls ctls = new SearchControls ();
							ctls.setSearchScope (SearchControls.SUBTREE_SCOPE);

							// Searches the whole subtree under the context's base for entries
							// whose mail equals emailID, with JNDI filling {0} from the argument
							// array.
							NamingEnumeration <SearchResult> enumeration = rootCtx.search ("",
								"(mail={0})",
								new Object []
								{ emailID },
								ctls);
							SearchResult sr = null;
							String dn = null;

							// When several entries match, the last one is kept. Its name is
							// relative to the base, so the base is appended: relative
							// "uid=A1,ou=people" under base "dc=example,dc=com" gives
							// "uid=a1,ou=people,dc=example,dc=com", with the relative part
							// lower-cased.
							while (enumeration.hasMore ())
							{
								sr = enumeration.next ();
								dn = sr.getName ().toLowerCase () + "," + rootCtx.getNameInNamespace ();
							}

							// The attributes only tell updatPrefLDAP whether to add or replace; it
							// opens its own context to apply the change. Any exception here,
							// including the RuntimeException updatPrefLDAP throws for naming
							// errors, becomes an "LDAP Exception" CustomException.
							Attributes attrs = sr.getAttributes ();
							status = updatPrefLDAP (attrs, dn, name, value);
						}
						catch (Exception ex)
						{
							throw new CustomException ("LDAP Exception", "GEN_ERROR");

						}
						finally
						{
							try
							{
								if (rootCtx != null)
									rootCtx.close ();
							}
							catch (Throwable ignore)
							{
							}
						}

					}
				}

				// status holds the result of the last destination processed. The audit row stores
				// usr.getUserid () in its EMAIL column, not the email passed in.
				if (status)
				{
					LOGGER.info ("User preference added successfully");
					audit (usr.getUserid (), prefName, "CREATE/UPDATE", ShareKey);
				}

			}
		}
		catch (CustomException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			LOGGER.info (ex.getMessage ());
		}

	}

	/**
	 * The custId value is matched against lexcustuid and employeeNumber, not against mail.
	 * Otherwise this behaves like setUserPrefByEmail.
	 */
	public void setUserPrefByCustId (String custId, String prefName, String value, String ShareKey) throws CustomException
	{
		boolean status = false;
		try
		{
			User usr = getUserByCustId (custId);

			if (usr == null || usr.getId () == null)
			{
				throw new CustomException ("Invalid user ", "GEN_ERROR");
			}

			HashMap preference = getPref (prefName, ShareKey);
			if (preference != null)
			{

				Set setpref = preference.entrySet ();
				Iterator itrpref = setpref.iterator ();
				while (itrpref.hasNext ())
				{
					Map.Entry destinationAndName = (Map.Entry) itrpref.next ();
					String destination = (String) destinationAndName.getKey (); //query DB=database Ldap is for Attribute
					String name = (String) destinationAndName.getValue ();
					if ("DB".equalsIgnoreCase (destination))
					{
						try
						{
							try
							{
								ctx = new InitialContext ();
								Context envContext = (Context) ctx.lookup ("java:/comp/env");
								DataSource ds = (DataSource) envContext.lookup (jndiUrl);
								conn = ds.getConnection ();
								String sql;
								conn.setAutoCommit (false);
								sql = "select NAME from idmda.STORE_USER_PREFERENCES where USERNUMBER=?  AND NAME =?";
								PreparedStatement query = conn.prepareStatement (sql);
								stmt = query;
								query.setString (1, String.valueOf (usr.getId ()));
								query.setString (2, name);
								rs = query.executeQuery ();
								if (rs.next ())
								{
									sql = "UPDATE idmda.STORE_USER_PREFERENCES SET VALUE =?  where USERNUMBER=?  AND NAME =?";
									try (PreparedStatement update = conn.prepareStatement (sql))
									{
										update.setString (1, value);
										update.setString (2, String.valueOf (usr.getId ()));
										update.setString (3, name);
										update.executeUpdate ();
									}
								}
								else
								{
									sql = "INSERT INTO idmda.STORE_USER_PREFERENCES(USERNUMBER,NAME,VALUE) VALUES(?,?,?)";
									try (PreparedStatement insert = conn.prepareStatement (sql))
									{
										insert.setString (1, String.valueOf (usr.getId ()));
										insert.setString (2, name);
										insert.setString (3, value);
										insert.executeUpdate ();
									}

								}

							}
							catch (SQLException ex)
							{
								throw new CustomException ("SQL Exception", "SQL_ERROR");
							}
							catch (Exception ex)
							{
								throw new CustomException ("Invalid user", "GEN_ERROR");
							}
						}
						finally
						{
						try
						{
							conn.commit ();
							if (rs != null)
								rs.close ();
							if (stmt != null)
								stmt.close ();
							if (conn != null)
								conn.close ();
							if (ctx != null)
								ctx.close ();
						}
						catch (Throwable ignore)
						{
						}

						}
						// As in setUserPrefByEmail, reached only when neither catch above rethrew.
						status = true;


					} // end of database Condition
					else
					{
						DirContext rootCtx = null;
						try
						{
							rootCtx = new InitialDirContext (ldapEnv);
							SearchControls ctls = new SearchControls ();
							ctls.setSearchScope (SearchControls.SUBTREE_SCOPE);

							// Using the same filter as getUserByCustId means the directory branch
							// modifies an entry that lookup would match; with several matches the
							// last is used.
							NamingEnumeration <SearchResult> enumeration = rootCtx.search ("",
								"(|(lexcustuid={0})(employeeNumber={0}))",
								new Object []
								{ custId },
								ctls);
							SearchResult sr = null;
							String dn = null;

							while (enumeration.hasMore ())
							{
								sr = enumeration.next ();
								dn = sr.getName ().toLowerCase () + "," + rootCtx.getNameInNamespace ();
							}
							Attributes attrs = sr.getAttributes ();
							status = updatPrefLDAP (attrs, dn, name, value);
						}
						catch (Exception ex)
						{
							throw new CustomException ("LDAP Exception", "GEN_ERROR");

						}
						finally
						{
							try
							{
								if (rootCtx != null)
									rootCtx.close ();
							}
							catch (Throwable ignore)
							{
							}
						}

					}
				}

				if (status)
				{
					LOGGER.info ("User preference added successfully");
					audit (usr.getUserid (), prefName, "CREATE/UPDATE", ShareKey);
				}

			}
		}
		catch (CustomException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			LOGGER.info (ex.getMessage ());
		}

	}

	/**
	 * Removes prefName from each destination getPref reports for ShareKey. A database row is
	 * deleted only after a select finds it, and a directory attribute is removed only when the
	 * entry carries an attribute with that ID, ignoring case. Audits DELETE when status ends true,
	 * else logs that the preference does not exist. Non-SQL database errors are only logged here,
	 * while LDAP errors still become CustomException.
	 */
	public void deleteUserPrefByEmail (String emailID, String prefName, String ShareKey) throws CustomException
   {
		boolean status = false;
		try
		{
			User usr = getUserByEmail (emailID);

			if (usr == null || usr.getId () == null)
			{
				throw new CustomException ("Invalid user ", "GEN_ERROR");
			}

			HashMap pref = getPref (prefName, ShareKey);
			if (pref != null)
			{

				Set setpref = pref.entrySet ();
				Iterator itrpref = setpref.iterator ();
				while (itrpref.hasNext ())
				{
					Map.Entry destinationAndName = (Map.Entry) itrpref.next ();
					String destination = (String) destinationAndName.getKey (); //query DB=database Ldap is for Attribute
					String name = (String) destinationAndName.getValue ();
					if ("DB".equalsIgnoreCase (destination))
					{
						try
						{
							ctx = new InitialContext ();
							Context envContext = (Context) ctx.lookup ("java:/comp/env");
							DataSource ds = (DataSource) envContext.lookup (jndiUrl);
							conn = ds.getConnection ();

							StringBuffer sql = new StringBuffer ();
							conn.setAutoCommit (false);
							sql.append ("select NAME from idmda.STORE_USER_PREFERENCES where USERNUMBER=?  AND NAME =?");
							PreparedStatement query = conn.prepareStatement (sql.toString ());
							stmt = query;
							query.setString (1, String.valueOf (usr.getId ()));
							query.setString (2, name);
							rs = query.executeQuery ();

							// status turns true only when a row existed and was deleted, so a
							// missing row leads to the "does not exist" log rather than an audit.
							if (rs.next ())
							{
								sql = new StringBuffer ();
								// Oracle accepts DELETE without FROM, so this deletes the matching
								// rows from STORE_USER_PREFERENCES.
								sql.append ("DELETE idmda.STORE_USER_PREFERENCES  where USERNUMBER=?  AND NAME =?");
								try (PreparedStatement delete = conn.prepareStatement (sql.toString ()))
								{
									delete.setString (1, String.valueOf (usr.getId ()));
									delete.setString (2, name);
									delete.executeUpdate ();
								}
								status = true;

							}


						}
						catch (SQLException ex)
						{
							throw new CustomException ("SQL Exception", "SQL_ERROR");
						}
						catch (Exception ex)
						{
							LOGGER.info (ex.getMessage ());
						}
						finally
						{
						try
						{
							// Commit runs before the closes, so the select and delete are applied
							// as one transaction on this connection.
							conn.commit ();
							if (rs != null)
								rs.close ();
							if (stmt != null)
								stmt.close ();
							if (conn != null)
								conn.close ();
							if (ctx != null)
								ctx.close ();
						}
						catch (Throwable ignore)
						{
						}

						}


					} // end of database Condition
					else
					{


						InitialDirContext rootCtx = null;
						try
						{
							rootCtx = new InitialDirContext (ldapEnv);
							SearchControls ctls = new SearchControls ();
							ctls.setSearchScope (SearchControls.SUBTREE_SCOPE);

							NamingEnumeration <SearchResult> enumeration = rootCtx.search ("",
								"(mail={0})",
								new Object []
								{ emailID },
								ctls);
							SearchResult sr = null;
							String dn = null;

							while (enumeration.hasMore ())
							{
								sr = enumeration.next ();
								dn = sr.getName ().toLowerCase () + "," + rootCtx.getNameInNamespace ();
							}

							Attributes attrs = sr.getAttributes ();
							NamingEnumeration <? extends Attribute> attrEnum = attrs.getAll ();

							// Attribute IDs are compared ignoring case, so a configured name
							// "theme" matches an attribute "Theme"; only then is updatPrefLDAP
							// called, with the empty value that requests removal.
							while (attrEnum.hasMore ())
							{
								Attribute attr = attrEnum.next ();
								String key = attr.getID ();
								if (name.equalsIgnoreCase (key))
								{
									status = updatPrefLDAP (attrs, dn, name, "");
								}
							}
						}
						catch (Exception ex)
						{

							throw new CustomException ("LDAP Exception", "GEN_ERROR");
						}
						finally
						{
							try
							{
								if (rootCtx != null)
									rootCtx.close ();
							}
							catch (Throwable ignore)
							{
							}
						}
					}
				}

				// Logs success and audits DELETE with prefName when status is true; otherwise only
				// logs.
				if (status)
				{
					LOGGER.info ("User preference deleted successfully");
					audit (usr.getUserid (), prefName, "DELETE", ShareKey);

				}
				else
				{
					LOGGER.info ("User preference does not exist");
				}

			}
		}
		catch (CustomException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			LOGGER.info (ex.getMessage ());
		}
	}

	/**
	 * Same as deleteUserPrefByEmail, but LDAP failures are only logged here instead of
	 * becoming a CustomException.
	 */
	public void deleteUserPrefByCustId (String custId, String prefName, String ShareKey) throws CustomException
	{
		boolean status = false;
		try
		{
			User usr = getUserByCustId (custId);

			if (usr == null || usr.getId () == null)
			{
				throw new CustomException ("User Does Not Exist ", "GEN_ERROR");
			}

			HashMap pref = getPref (prefName, ShareKey);
			if (pref != null)
			{

				Set setpref = pref.entrySet ();
				Iterator itrpref = setpref.iterator ();
				while (itrpref.hasNext ())
				{
					Map.Entry destinationAndName = (Map.Entry) itrpref.next ();
					String destination = (String) destinationAndName.getKey (); //query DB=database Ldap is for Attribute
					String name = (String) destinationAndName.getValue ();
					if ("DB".equalsIgnoreCase (destination))
					{
						try
						{
							ctx = new InitialContext ();
							Context envContext = (Context) ctx.lookup ("java:/comp/env");
							DataSource ds = (DataSource) envContext.lookup (jndiUrl);
							conn = ds.getConnection ();

							StringBuffer sql = new StringBuffer ();
							conn.setAutoCommit (false);
							sql.append ("select NAME from idmda.STORE_USER_PREFERENCES where USERNUMBER=?  AND NAME =?");
							PreparedStatement query = conn.prepareStatement (sql.toString ());
							stmt = query;
							query.setString (1, String.valueOf (usr.getId ()));
							query.setString (2, name);
							rs = query.executeQuery ();

							if (rs.next ())
							{
								sql = new StringBuffer ();
								sql.append ("DELETE idmda.STORE_USER_PREFERENCES  where USERNUMBER=?  AND NAME =?");
								try (PreparedStatement delete = conn.prepareStatement (sql.toString ()))
								{
									delete.setString (1, String.valueOf (usr.getId ()));
									delete.setString (2, name);
									delete.executeUpdate ();
								}
								status = true;

							}


						}
						catch (SQLException ex)
						{
							throw new CustomException ("SQL Exception", "SQL_ERROR");
						}
						catch (Exception ex)
						{
							// Non-SQL failures such as a DataSource lookup error are logged, and
							// the loop moves on to the next destination.
							LOGGER.info (ex.getMessage ());
						}
						finally
						{
							try
							{
								conn.commit ();
								if (rs != null)
									rs.close ();
								if (stmt != null)
									stmt.close ();
								if (conn != null)
									conn.close ();
								if (ctx != null)
									ctx.close ();
							}
							catch (Throwable ignore)
							{
							}

						}


					} // end of database Condition
					else
					{


						InitialDirContext rootCtx = null;
						try
						{
							rootCtx = new InitialDirContext (ldapEnv);
							SearchControls ctls = new SearchControls ();
							ctls.setSearchScope (SearchControls.SUBTREE_SCOPE);

							NamingEnumeration <SearchResult> enumeration = rootCtx.search ("",
								"(|(lexcustuid={0})(employeeNumber={0}))",
								new Object []
								{ custId },
								ctls);
							SearchResult sr = null;
							String dn = null;

							while (enumeration.hasMore ())
							{
								sr = enumeration.next ();
								dn = sr.getName ().toLowerCase () + "," + rootCtx.getNameInNamespace ();
							}

							Attributes attrs = sr.getAttributes ();
							NamingEnumeration <? extends Attribute> attrEnum = attrs.getAll ();

							while (attrEnum.hasMore ())
							{
								Attribute attr = attrEnum.next ();
								String key = attr.getID ();
								if (name.equalsIgnoreCase (key))
								{
									status = updatPrefLDAP (attrs, dn, name, "");
								}
							}
						}
						catch (Exception ex)
						{
							// status keeps whatever an earlier destination set, so a database
							// deletion that already succeeded is still audited.
							LOGGER.info (ex.getMessage ());
						}
						finally
						{
							try
							{
								if (rootCtx != null)
									rootCtx.close ();
							}
							catch (Throwable ignore)
							{
							}
						}
					}
				}

				if (status)
				{
					LOGGER.info ("User preference deleted successfully");
					audit (usr.getUserid (), prefName, "DELETE", ShareKey);

				}
				else
				{
					LOGGER.info ("User preference does not exist");
				}

			}
		}
		catch (CustomException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			LOGGER.info (ex.getMessage ());
		}
	}

	/**
	 * getPref with an empty preference name returns a single destination and name from the first
	 * configuration row for SharedKey. Each call therefore removes at most that one stored
	 * preference, from the database or the directory, for the user found by email. Non-SQL
	 * database errors and LDAP errors are logged, not thrown.
	 */
	public void deleteAllUserPrefByEmailId (String emailID, String SharedKey) throws CustomException
	{
		boolean status = false;
		try
		{
			User usr = getUserByEmail (emailID);

			if (usr == null || usr.getId () == null)
			{
				throw new CustomException ("User Does Not Exist ", "GEN_ERROR");
			}

			// An empty prefName makes getPref skip its per-preference query and the GLOBAL check
			// and use the first row of the shared-key query.
			HashMap pref = getPref ("", SharedKey);
			if (pref != null)
			{

				Set setpref = pref.entrySet ();
				Iterator itrpref = setpref.iterator ();
				while (itrpref.hasNext ())
				{
					Map.Entry destinationAndName = (Map.Entry) itrpref.next ();
					String destination = (String) destinationAndName.getKey (); //query DB=database Ldap is for Attribute
					String name = (String) destinationAndName.getValue ();
					if ("DB".equalsIgnoreCase (destination))
					{
						try
						{
							ctx = new InitialContext ();
							Context envContext = (Context) ctx.lookup ("java:/comp/env");
							DataSource ds = (DataSource) envContext.lookup (jndiUrl);
							conn = ds.getConnection ();

							StringBuffer sql = new StringBuffer ();
							conn.setAutoCommit (false);
							sql.append ("select NAME from idmda.STORE_USER_PREFERENCES where USERNUMBER=?  AND NAME =?");
							PreparedStatement query = conn.prepareStatement (sql.toString ());
							stmt = query;
							query.setString (1, String.valueOf (usr.getId ()));
							query.setString (2, name);
							rs = query.executeQuery ();

							if (rs.next ())
							{
								sql = new StringBuffer ();
								sql.append ("DELETE idmda.STORE_USER_PREFERENCES  where USERNUMBER=?  AND NAME =?");
								try (PreparedStatement delete = conn.prepareStatement (sql.toString ()))
								{
									delete.setString (1, String.valueOf (usr.getId ()));
									delete.setString (2, name);
									delete.executeUpdate ();
								}
								status = true;

							}


						}
						catch (SQLException ex)
						{
							throw new CustomException ("SQL Exception", "SQL_ERROR");
						}
						catch (Exception ex)
						{
							LOGGER.info (ex.getMessage ());
						}
						finally
						{
							try
							{
								conn.commit ();
								if (rs != null)
									rs.close ();
								if (stmt != null)
									stmt.close ();
								if (conn != null)
									conn.close ();
								if (ctx != null)
									ctx.close ();
							}
							catch (Throwable ignore)
							{
							}

						}


					} // end of database Condition
					else
					{
						InitialDirContext rootCtx = null;
						try
						{
							rootCtx = new InitialDirContext (ldapEnv);
							SearchControls ctls = new SearchControls ();
							ctls.setSearchScope (SearchControls.SUBTREE_SCOPE);

							NamingEnumeration <SearchResult> enumeration = rootCtx.search ("",
								"(mail={0})",
								new Object []
								{ emailID },
								ctls);
							SearchResult sr = null;
							String dn = null;

							while (enumeration.hasMore ())
							{
								sr = enumeration.next ();
								dn = sr.getName ().toLowerCase () + "," + rootCtx.getNameInNamespace ();
							}

							Attributes attrs = sr.getAttributes ();
							NamingEnumeration <? extends Attribute> attrEnum = attrs.getAll ();

							while (attrEnum.hasMore ())
							{
								Attribute attr = attrEnum.next ();
								String key = attr.getID ();
								if (name.equalsIgnoreCase (key))
								{
									status = updatPrefLDAP (attrs, dn, name, "");
								}
							}
						}
						catch (Exception ex)
						{
							LOGGER.info (ex.getMessage ());
						}
						finally
						{
							try
							{
								if (rootCtx != null)
									rootCtx.close ();
							}
							catch (Throwable ignore)
							{
							}
						}
					}
				}

				if (status)
				{
					LOGGER.info ("User preference deleted successfully");
					// The empty preference name makes audit look up the first PREF_NAME configured
					// for SharedKey and record that, with action "DELETE All".
					audit (usr.getUserid (), "", "DELETE All", SharedKey);

				}
				else
				{
					LOGGER.info ("User preference does not exist");
				}

			}
		}
		catch (CustomException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			LOGGER.info (ex.getMessage ());
		}
	}

	/**
	 * Same as deleteAllUserPrefByEmailId, except the user and the directory entry are found by
	 * lexcustuid or employeeNumber equal to CustID.
	 */
	public void deleteAllUserPrefByCustID (String CustID, String SharedKey) throws CustomException
	{
		boolean status = false;
		try
		{
			User usr = getUserByCustId (CustID);

			if (usr == null || usr.getId () == null)
			{
				throw new CustomException ("User Does Not Exist ", "GEN_ERROR");
			}

			HashMap pref = getPref ("", SharedKey);
			if (pref != null)
			{

				Set setpref = pref.entrySet ();
				Iterator itrpref = setpref.iterator ();
				while (itrpref.hasNext ())
				{
					Map.Entry destinationAndName = (Map.Entry) itrpref.next ();
					String destination = (String) destinationAndName.getKey (); //query DB=database Ldap is for Attribute
					String name = (String) destinationAndName.getValue ();
					if ("DB".equalsIgnoreCase (destination))
					{
						try
						{
							ctx = new InitialContext ();
							Context envContext = (Context) ctx.lookup ("java:/comp/env");
							DataSource ds = (DataSource) envContext.lookup (jndiUrl);
							conn = ds.getConnection ();

							StringBuffer sql = new StringBuffer ();
							conn.setAutoCommit (false);
							sql.append ("select NAME from idmda.STORE_USER_PREFERENCES where USERNUMBER=?  AND NAME =?");
							PreparedStatement query = conn.prepareStatement (sql.toString ());
							stmt = query;
							query.setString (1, String.valueOf (usr.getId ()));
							query.setString (2, name);
							rs = query.executeQuery ();

							if (rs.next ())
							{
								sql = new StringBuffer ();
								sql.append ("DELETE idmda.STORE_USER_PREFERENCES  where USERNUMBER=?  AND NAME =?");
								try (PreparedStatement delete = conn.prepareStatement (sql.toString ()))
								{
									delete.setString (1, String.valueOf (usr.getId ()));
									delete.setString (2, name);
									delete.executeUpdate ();
								}
								status = true;
							}


						}
						catch (SQLException ex)
						{
							throw new CustomException ("SQL Exception", "SQL_ERROR");
						}
						catch (Exception ex)
						{
							LOGGER.info (ex.getMessage ());
						}
						finally
						{
							try
							{
								conn.commit ();
								if (rs != null)
									rs.close ();
								if (stmt != null)
									stmt.close ();
								if (conn != null)
									conn.close ();
								if (ctx != null)
									ctx.close ();
							}
							catch (Throwable ignore)
							{
							}

						}


					} // end of database Condition
					else
					{


						InitialDirContext rootCtx = null;
						try
						{
							rootCtx = new InitialDirContext (ldapEnv);
							SearchControls ctls = new SearchControls ();
							ctls.setSearchScope (SearchControls.SUBTREE_SCOPE);

							NamingEnumeration <SearchResult> enumeration = rootCtx.search ("",
								"(|(lexcustuid={0})(employeeNumber={0}))",
								new Object []
								{ CustID },
								ctls);
							SearchResult sr = null;
							String dn = null;

							while (enumeration.hasMore ())
							{
								sr = enumeration.next ();
								dn = sr.getName ().toLowerCase () + "," + rootCtx.getNameInNamespace ();
							}

							Attributes attrs = sr.getAttributes ();
							NamingEnumeration <? extends Attribute> attrEnum = attrs.getAll ();

							while (attrEnum.hasMore ())
							{
								Attribute attr = attrEnum.next ();
								String key = attr.getID ();
								if (name.equalsIgnoreCase (key))
								{
									status = updatPrefLDAP (attrs, dn, name, "");
								}
							}
						}
						catch (Exception ex)
						{
							LOGGER.info (ex.getMessage ());
						}
						finally
						{
							try
							{
								if (rootCtx != null)
									rootCtx.close ();
							}
							catch (Throwable ignore)
							{
							}
						}
					}
				}

				if (status)
				{
					LOGGER.info ("User preference deleted successfully");
					audit (usr.getUserid (), "", "DELETE All", SharedKey);

				}
				else
				{
					LOGGER.info ("User preference does not exist");
				}

			}
		}
		catch (CustomException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			LOGGER.info (ex.getMessage ());
		}
	}


	/**
	 * Maps each configured destination to the stored name for prefName under Sharekey, read from
	 * CONFIG_USER_PREFENECES_DETAILS. The first query only proves the shared key has at least one
	 * configuration row; an empty prefName then takes destination and name from that first row. A
	 * non-empty prefName is rejected if it contains "GLOBAL" and otherwise queried directly.
	 * SQLException becomes a CustomException with GEN_ERROR; any other Exception caught below is
	 * only logged, and the map built so far, or null, is returned.
	 */
	public HashMap getPref (String prefName, String Sharekey) throws CustomException
   {
		HashMap pref = null;

		// Without a DataSource there is no configuration; callers treat the null as nothing to do.
		if (jndiUrl == null) return null;

   	try
   	{
			String sql = null;

   		ctx = new InitialContext ();
   		Context envContext = (Context) ctx.lookup ("java:/comp/env");
   		DataSource ds = (DataSource) envContext.lookup (jndiUrl);
			conn = ds.getConnection ();

			sql = "select PREF_NAME ,DESTINATION,NAME from idmda.CONFIG_USER_PREFENECES_DETAILS where Shared_KEY=?";
			PreparedStatement query = conn.prepareStatement (sql);
			stmt = query;
			query.setString (1, Sharekey);
			rs = query.executeQuery ();

			// An unknown shared key yields no rows and raises "Please enter valid shared key";
			// past this line rs sits on the first configuration row for the key.
			if (!rs.next ()) throw new CustomException ("Please enter valid shared key", "GEN_ERROR");
			if (!"".equals (prefName))
			{
				// The check is a case-sensitive substring test: "GLOBAL_THEME" and "MYGLOBAL" are
				// rejected, "global_theme" passes.
				if (prefName.contains ("GLOBAL")) throw new CustomException ("Please enter valid User Preference", "GEN_ERROR");

				sql = "select DESTINATION,NAME from idmda.CONFIG_USER_PREFENECES_DETAILS where PREF_NAME =?  AND Shared_KEY=?";
				// closing the first statement also closes its result set
				stmt.close ();
				PreparedStatement prefQuery = conn.prepareStatement (sql);
				stmt = prefQuery;
				prefQuery.setString (1, prefName);
				prefQuery.setString (2, Sharekey);
				rs = prefQuery.executeQuery ();
				while (rs.next ())
				{
					if (pref == null) pref = new HashMap ();

					// Each row maps DESTINATION to NAME; a later row with the same destination
					// replaces the earlier one, so rows (DB, theme) then (DB, theme2) leave
					// {DB=theme2}.
					pref.put (rs.getString (1), rs.getString (2));
				}
			}
			else
			{
				if (pref == null) pref = new HashMap ();

				// Columns 2 and 3 of the first query are DESTINATION and NAME, so the map holds
				// that one row's pair.
				pref.put (rs.getString (2), rs.getString (3));
			}

			// A prefName with no configuration rows leaves pref null and is reported with the same
			// shared-key message.
			if (pref == null) throw new CustomException ("Please enter valid shared key", "GEN_ERROR");

			rs.close ();


		}
		catch (SQLException ex)
		{
			throw new CustomException ("SQL Exception", "GEN_ERROR");

		}
		catch (Exception ex)
		{
			LOGGER.info (ex.getMessage ());
		}
   	finally
   	{
   		try
   		{
   			if (rs != null)
   				rs.close ();
   			if (stmt != null)
   				stmt.close ();
   			if (conn != null)
   				conn.close ();
   			if (ctx != null)
   				ctx.close ();
   		}
   		catch (Throwable ignore)
   		{
   		}

   	}

   	return pref;
   }

	/**
	 * Applies one attribute change to the entry at dn and returns true once the directory accepted
	 * it. attrs, read from that entry, only decide the operation: an empty value removes the
	 * attribute, returning false without modifying when attrs lacks it; otherwise the value
	 * replaces an existing attribute or is added. For example, value "dark" with "theme" present
	 * gives REPLACE, without it ADD. Naming failures become RuntimeException.
	 */
	public boolean updatPrefLDAP (Attributes attrs, String dn, String attribute, String value)
   {
		InitialDirContext rootCtx = null;

		boolean updateStatus = false;
		try
		{
			// A new context is opened from ldapEnv and closed in finally. dn must include this
			// context's base: with base "dc=example,dc=com", whose LdapName size is 2, the dn
			// "uid=a1,ou=people,dc=example,dc=com" gives getSuffix (2) = "uid=a1,ou=people", the
			// name passed to modifyAttributes.
			rootCtx = new InitialDirContext (ldapEnv);

			// value must not be null, because value.equals is called on it; an empty string, not
			// null, requests removal.
			ModificationItem [] mods = new ModificationItem [1];
			// an empty value removes the attribute
			if (value.equals (""))
			{
				// Removing an attribute the entry lacks changes nothing and reports false, which
				// the delete methods treat as nothing removed.
				if (null == attrs.get (attribute)) return false;

				mods[0] = new ModificationItem (DirContext.REMOVE_ATTRIBUTE, new BasicAttribute (attribute));
			}
			else if (null != attrs.get (attribute))
			{
				// REPLACE_ATTRIBUTE with one value leaves the attribute holding only that value,
				// dropping any others it had.
				mods[0] = new ModificationItem (DirContext.REPLACE_ATTRIBUTE, new BasicAttribute (attribute, value));
			}
			else
			{
				mods[0] = new ModificationItem (DirContext.ADD_ATTRIBUTE, new BasicAttribute (attribute, value));
			}
			// The context resolves names relative to its base, so the base is cut off the full DN.
			rootCtx.modifyAttributes (new LdapName (dn).getSuffix (new LdapName (rootCtx.getNameInNamespace ()).size ()), mods);

			updateStatus = true;
		}
		catch (NamingException e)
		{
			throw new RuntimeException (e);
		}

		finally
		{
			if (rootCtx != null)
			{
				try
				{
					rootCtx.close ();
				}
				catch (NamingException e)
				{

				}
			}
		}

		return updateStatus;
	}

//TODO Do we get db preference by emailid?? or cust number
	public Map getAllDBPreferecesByCustId (String customernumber) throws NamingException, SQLException
	{

		// Returns every NAME to value pair stored for customernumber in STORE_USER_PREFERENCES; a
		// repeated NAME keeps the last row read. The connection objects are locals that shadow the
		// shared fields, so ctx, conn, stmt and rs are left untouched. Every exception is
		// swallowed, so an empty map can mean no rows or a failure.
		Map <String, String> preferencesMap = new HashMap <String, String>();

		InitialContext ctx = null;
		Connection conn = null;
		Statement stmt  = null;

		ResultSet rs    = null;

		try
		{
			String sql = null;

			ctx = new InitialContext ();
			Context envContext = (Context) ctx.lookup ("java:/comp/env");
			DataSource ds = (DataSource) envContext.lookup (jndiUrl);
			conn = ds.getConnection ();

			sql = "select NAME,value from idmda.STORE_USER_PREFERENCES where USERNUMBER=?";

			PreparedStatement query = conn.prepareStatement (sql);
			stmt = query;
			query.setString (1, customernumber);
			rs = query.executeQuery ();
			while (rs.next ())
			{
				preferencesMap.put (rs.getString (1), rs.getString (2));
			}

		}
		catch (SQLException e)
		{
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				// Connection.commit throws while auto-commit is on, so it is called only when
				// auto-commit has been turned off on this connection.
				if (!conn.getAutoCommit ()) conn.commit ();
				if (rs != null)
					rs.close ();
				if (stmt != null)
					stmt.close ();
				if (conn != null)
					conn.close ();
				if (ctx != null)
					ctx.close ();
			}
			catch (Throwable ignored)
			{
			}
		}


		return preferencesMap;

	}
	/**
	 * Like getAllDBPreferecesByCustId but filtered on one name, so rows with that name collapse
	 * into one map entry; an empty map means no such preference or a swallowed failure.
	 */
	public Map getDBPreferecesByCustId (String customernumber,String prefname) throws NamingException, SQLException
	{

		Map <String, String> preferencesMap = new HashMap <String, String>();

		InitialContext ctx = null;
		Connection conn = null;
		Statement stmt  = null;

		ResultSet rs    = null;


		try
		{
			String sql = null;

			ctx = new InitialContext ();
			Context envContext = (Context) ctx.lookup ("java:/comp/env");
			DataSource ds = (DataSource) envContext.lookup (jndiUrl);
			conn = ds.getConnection ();

			sql = "select NAME,VALUE from idmda.STORE_USER_PREFERENCES where USERNUMBER=? and name=?";

			PreparedStatement query = conn.prepareStatement (sql);
			stmt = query;
			query.setString (1, customernumber);
			query.setString (2, prefname);
			 rs = query.executeQuery ();
			while (rs.next ())
			{
				preferencesMap.put (rs.getString (1), rs.getString (2));
			}


		}
		catch (SQLException e)
		{
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (!conn.getAutoCommit ()) conn.commit ();
				if (rs != null)
					rs.close ();
				if (stmt != null)
					stmt.close ();
				if (conn != null)
					conn.close ();
				if (ctx != null)
					ctx.close ();
			}
			catch (Throwable ignored)
			{
			}
		}

		return preferencesMap;

	}

	/**
	 * Writes one audit row; every failure is swallowed. The shared key is stored as
	 * APP_SHARED_KEY, and the action time is formatted as text by the database from sysdate.
	 */
	public void audit (String email, String pref, String Action, String sharedKey)
	{
		try
		{
			ctx = new InitialContext ();
			Context envContext = (Context) ctx.lookup ("java:/comp/env");
			DataSource ds = (DataSource) envContext.lookup (jndiUrl);
			conn = ds.getConnection ();
			String sql;
			// The delete-all methods pass an empty pref; the first PREF_NAME configured for
			// sharedKey is recorded instead, and if there is none pref stays empty.
			if ("".equals (pref))
			{
				sql = "select PREF_NAME  from idmda.CONFIG_USER_PREFENECES_DETAILS where Shared_KEY=?";
				PreparedStatement query = conn.prepareStatement (sql);
				stmt = query;
				query.setString (1, sharedKey);
				rs = query.executeQuery ();
				if (rs.next ())
				{
					pref = rs.getString (1);
				}

			}
			// Auto-commit is turned off only after the lookup, and the insert below is made
			// durable by the commit in the finally block.
			conn.setAutoCommit (false);
			sql = "INSERT INTO idmda.AUDIT_USER_SERVICE(EMAIL,PREFRENCE,ACTION,ACTIONDATE,APP_SHARED_KEY) VALUES(?,?,?,to_char(sysdate,'MM/dd/yyyy HH24:MI:SS'),? )";
			try (PreparedStatement insert = conn.prepareStatement (sql))
			{
				insert.setString (1, email);
				insert.setString (2, pref);
				insert.setString (3, Action);
				insert.setString (4, sharedKey);
				insert.executeUpdate ();
			}

		}
		catch (SQLException e)
		{

		}
		catch (Exception e)
		{

		}
		finally
		{
			try
			{
				conn.commit ();
				if (rs != null)
					rs.close ();
				if (stmt != null)
					stmt.close ();
				if (conn != null)
					conn.close ();
				if (ctx != null)
					ctx.close ();
			}
			catch (Throwable ignored)
			{
			}
		}

	}
}
