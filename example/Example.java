import com.garrarix.jbdb.Jbdb;

/**
 * A short caller of the Jbdb facade, run against the stand-in for the jbdb process in stubs/.
 * From the project root, after the build: java -cp target/classes example/Example.java
 */
public class Example
{
	/**
	 * StatementFetch returns whichever of these codes it is given for a row, no more rows, or
	 * failure.
	 */
	private static final int OK = 1;
	private static final int NO_DATA = 0;
	private static final int KO = -1;

	/** Prepares a statement on the session, or stops the program with the reason. */
	private static int prepare(int session, String sql) {
		int statement = Jbdb.StatementCreate();
		if (!Jbdb.StatementPrepare(statement, sql, session))
			fail();
		return statement;
	}

	private static void execute(int statement) {
		if (!Jbdb.StatementExecute(statement, 0))
			fail();
	}

	/**
	 * Prints the last call's reason and SQLState, then exits with status 1.
	 */
	private static void fail() {
		System.err.println("failed: " + Jbdb.GetReason() + " (" + Jbdb.GetSQLState() + ")");
		System.exit(1);
	}

	public static void main(String[] args) {
		if (!Jbdb.bdbinitapi("stubs"))
			fail();
		int session = Jbdb.bdbstartsession("example");

		execute(prepare(session, "create table city (id int primary key, name varchar(40), country varchar(40))"));
		int insert = prepare(session, "insert into city values (?, ?, ?)");
		// A null binds SQL NULL; it is printed as NULL below.
		String[][] rows = { { "1", "Utrecht", "NL" }, { "2", "Atlantis", null } };
		for (int i = 0; i < rows.length; i++) {
			// Parameters are numbered from 0; each row rebinds all three before the same prepared
			// insert runs again.
			for (int j = 0; j < rows[i].length; j++)
				Jbdb.StatementBindParameter(insert, j, rows[i][j]);
			execute(insert);
		}

		int select = prepare(session, "select id, name, country from city order by id");
		execute(select);
		int result;
		while ((result = Jbdb.StatementFetch(select, OK, NO_DATA, KO)) == OK) {
			for (int j = 0; j < Jbdb.StatementNumResultCols(select); j++)
				System.out.print((j > 0 ? " | " : "") + Jbdb.StatementGetColumnName(select, j) + "="
						+ (Jbdb.StatementValueIsNull(select, j) ? "NULL" : Jbdb.StatementGetValue(select, j)));
			System.out.println();
		}
		if (result == KO)
			fail();

		System.out.println("rditable(city): " + Jbdb.rditable("city"));
		Jbdb.bdbstopsession(session);
	}
}
