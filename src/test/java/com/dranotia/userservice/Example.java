/*
 * Sets up a working environment for UserService. start runs an in-memory LDAP listener on a free
 * port and loads an in-memory H2 database from a schema and rows. It also binds the DataSource in
 * JNDI under the name the service is given. The static fields keep the directory, the data source
 * and the directory URL for the tests to inspect and reuse. main then loops over standard input,
 * matches each line to a public UserService method whose parameters are all Strings, invokes it
 * reflectively and prints the result, listing a User's accounts field by field.
 */
package com.dranotia.userservice;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The library's start: it does its caller's part against stand-ins for the hosts (UnboundID's
 * in-memory directory, H2 in Oracle mode, Tomcat's JNDI naming), then reads calls from standard
 * input, one a line: a public method's name and its String arguments ("" stands for an empty one).
 * Arguments: an LDIF file and a data SQL file.
 */
public class Example
{
	/**
	 * Name under java:/comp/env at which start binds the DataSource; the same name is passed to
	 * UserService.
	 */
	static final String JNDI_URL = "userdb";

	static InMemoryDirectoryServer directory;
	static JdbcDataSource dataSource;
	static String ldapUrl;

	/**
	 * Starts the directory from the LDIF, creates the database from the schema and the data file,
	 * binds the DataSource under java:/comp/env and sets the service up. Each run starts afresh.
	 */
	static UserService start (String ldif, String data) throws Exception
	{
		// Oracle's driver refuses a commit under auto-commit; H2 is told to do the same.
		System.setProperty ("h2.forceAutoCommitOffOnCommit", "true");
		// A server from an earlier start is stopped first, so repeated starts leave no listener
		// running.
		if (directory != null)
			directory.shutDown (true);
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig ("dc=example,dc=com");
		// lexcustuid, lexmdmaccnumber and the preference attributes are not in the standard schema.
		config.setSchema (null);
		// A directory serves a bounded number of connections; a client that leaves them open runs out.
		config.setMaxConnections (3);
		// Port 0 lets the system pick a free port, which getListenPort reads back for the URL.
		config.setListenerConfigs (InMemoryListenerConfig.createLDAPConfig ("ldap", InetAddress.getByName ("localhost"), 0, null));
		directory = new InMemoryDirectoryServer (config);
		// true clears any existing entries before the import.
		directory.importFromLDIF (true, ldif);
		directory.startListening ();
		ldapUrl = "ldap://localhost:" + directory.getListenPort () + "/dc=example,dc=com";

		dataSource = new JdbcDataSource ();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive once the loading connection closes,
		// and NON_KEYWORDS=VALUE lets VALUE serve as a column name.
		dataSource.setURL ("jdbc:h2:mem:userservice;MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE");
		try (Connection conn = dataSource.getConnection ();
			Reader schema = new InputStreamReader (Example.class.getResourceAsStream ("/userservice-schema.sql"), StandardCharsets.UTF_8);
			Reader rows = new FileReader (data, StandardCharsets.UTF_8))
		{
			// The database outlives each start, so everything is dropped before the schema runs
			// again, and the rows are loaded only after the schema.
			conn.createStatement ().execute ("DROP ALL OBJECTS");
			RunScript.execute (conn, schema);
			RunScript.execute (conn, rows);
		}

		// With Tomcat's factory, a plain InitialContext is one shared writable context, as in a container.
		System.setProperty (Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
		InitialContext naming = new InitialContext ();
		try
		{
			// This succeeds when an earlier start already built the subcontexts; otherwise they
			// are created one level at a time, parents first.
			naming.lookup ("java:/comp/env");
		}
		catch (NamingException e)
		{
			naming.createSubcontext ("java:");
			naming.createSubcontext ("java:/comp");
			naming.createSubcontext ("java:/comp/env");
		}
		// rebind replaces a binding left by an earlier start instead of failing on it.
		naming.rebind ("java:/comp/env/" + JNDI_URL, dataSource);

		// The service gets no bind credentials here; the binding test builds its own service.
		return new UserService (null, null, ldapUrl, JNDI_URL);
	}

	public static void main (String [] args) throws Exception
	{
		UserService service = start (args [0], args [1]);
		BufferedReader in = new BufferedReader (new InputStreamReader (System.in));
		for (String line; (line = in.readLine ()) != null;)
		{
			// After trim, a blank line splits into a single empty word and is skipped.
			String [] words = line.trim ().split (" +");
			if (words [0].isEmpty ())
				continue;
			Object [] callArgs = new Object [words.length - 1];
			for (int i = 1; i < words.length; i++)
				callArgs [i - 1] = "\"\"".equals (words [i]) ? "" : words [i];

			Method call = null;
			// Methods are told apart only by name, arity and all-String parameters; if several
			// match, the last one in getMethods order wins.
			for (Method method : UserService.class.getMethods ())
			{
				if (method.getName ().equals (words [0]) && method.getParameterCount () == callArgs.length
					&& Arrays.stream (method.getParameterTypes ()).allMatch (String.class::equals))
					call = method;
			}
			if (call == null)
			{
				System.out.println ("no public call " + words [0] + " with " + callArgs.length + " String arguments");
				continue;
			}
			try
			{
				Object result = call.invoke (service, callArgs);
				// invoke returns null for a void method, so "done" is printed instead.
				print (call.getReturnType () == void.class ? "done" : result);
			}
			catch (InvocationTargetException e)
			{
				// Only exceptions thrown inside the called method are printed; reflective access
				// failures end main.
				System.out.println (e.getCause ());
			}
		}
		directory.shutDown (true);
	}

	private static void print (Object result) throws IllegalAccessException
	{
		if (!(result instanceof User))
		{
			System.out.println (result);
			return;
		}
		User user = (User) result;
		System.out.println ("id=" + user.getId () + " userid=" + user.getUserid ());
		for (Map.Entry <String, Account> account : user.getAccounts ().entrySet ())
		{
			StringBuilder line = new StringBuilder ("  account " + account.getKey () + ":");
			// Fields are printed in whatever order getFields returns them.
			for (Field field : Account.class.getFields ())
			{
				Object value = field.get (account.getValue ());
				// Arrays such as companyAddress are printed element by element rather than as an
				// identity string.
				line.append (' ').append (field.getName ()).append ('=').append (value instanceof Object [] ? Arrays.toString ((Object []) value) : value);
			}
			System.out.println (line);
		}
	}
}
