/*
 * Builds a user entirely in its constructor. One subtree search supplies the identifiers and the
 * account numbers, and each number is mapped to an empty Account. The service then fills those
 * accounts in place through the same map. The enumeration is closed before the service call,
 * whether or not an entry matched. The getters hand out the map this user holds, so changes made
 * through it show in the user.
 */
package com.dranotia.userservice;

import java.util.HashMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * A directory user found by a search filter, with the accounts that its entry's lexmdmaccnumber
 * values name, filled from the database by the UserService that looked it up.
 */
public class User
{
	private String id;
	private String userid;
	private HashMap <String, Account> accounts = new HashMap <> ();

	/**
	 * Searches the subtree under ctx and takes the first entry that matches.
	 */
	public User (DirContext ctx, String filter, Object [] filterArgs, UserService service) throws NamingException, UserNotFoundException
	{
		SearchControls ctls = new SearchControls ();
		ctls.setSearchScope (SearchControls.SUBTREE_SCOPE);

		// The empty name searches from the context's own base, and JNDI fills the {n} placeholders
		// in filter from filterArgs.
		NamingEnumeration <SearchResult> enumeration = ctx.search ("", filter, filterArgs, ctls);
		try
		{
			if (!enumeration.hasMore ())
				throw new UserNotFoundException ("No user matches " + filter);

			// Only the first result is used; further matches are ignored.
			Attributes attrs = enumeration.next ().getAttributes ();
			// The customer number is lexcustuid, or employeeNumber where the entry has none.
			id = value (attrs, "lexcustuid");
			if (id == null)
				id = value (attrs, "employeeNumber");
			userid = value (attrs, "uid");

			Attribute numbers = attrs.get ("lexmdmaccnumber");
			if (numbers != null)
			{
				// A repeated account number collapses into one map key.
				for (int i = 0; i < numbers.size (); i++)
					accounts.put ((String) numbers.get (i), new Account ());
			}
		}
		finally
		{
			enumeration.close ();
		}

		// Runs only after a match and after the enumeration is closed; the service fills the
		// Account objects already in the map.
		service.populateAccounts (accounts);
	}

	private static String value (Attributes attrs, String name) throws NamingException
	{
		Attribute attr = attrs.get (name);
		// Only the attribute's first value is returned, and the cast expects a String.
		return attr == null ? null : (String) attr.get ();
	}

	public String getId ()
	{
		return id;
	}

	public String getUserid ()
	{
		return userid;
	}

	public HashMap <String, Account> getAccounts ()
	{
		return accounts;
	}
}
