// Stand-in for the host (Bamboo's database as the Atlassian ActiveObjects plug-in uses it): H2 plus activeobjects-core's EntityManager.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.jdbcx.JdbcConnectionPool;

import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.CachingEntityInfoResolverFactory;
import net.java.ao.schema.info.EntityInfoResolverFactory;

/**
 * The host's H2 database with an ActiveObjects {@link EntityManager} over it that names tables and
 * columns the way the Atlassian ActiveObjects plug-in does (AO_xxxxxx_ tables, USER_NAME columns).
 */
public class HostDatabase {

	/** Prefix of the plug-in's tables, as the ActiveObjects plug-in gives each plug-in its own. */
	static final String TABLE_PREFIX = "AO_0A1B2C_";

	private static final AtomicInteger MEMORY_DATABASES = new AtomicInteger();

	private final String url;
	private final JdbcConnectionPool pool;
	private final EntityManager entityManager;

	/**
	 * Opens the database. The launcher creates one per run: {@code new HostDatabase(false)} for the file
	 * database {@code standin-data/bamboo} under the working directory, {@code new HostDatabase(true)} for
	 * a fresh in-memory one (tests).
	 */
	public HostDatabase(boolean inMemory) {
		url = inMemory ? "jdbc:h2:mem:standin" + MEMORY_DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1"
				: "jdbc:h2:./standin-data/bamboo";
		pool = JdbcConnectionPool.create(url, "sa", "");
		DisposableDataSource dataSource = (DisposableDataSource) Proxy.newProxyInstance(
				HostDatabase.class.getClassLoader(), new Class<?>[] { DisposableDataSource.class },
				(proxy, method, args) -> {
					if (method.getName().equals("dispose")) {
						pool.dispose();
						return null;
					}
					try {
						return method.invoke(pool, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
		entityManager = new EntityManager(new H2DatabaseProvider(dataSource), new Configuration());
	}

	public EntityManager getEntityManager() {
		return entityManager;
	}

	/** A connection of its own (auto-commit), for the host's tables outside ActiveObjects. */
	public Connection getConnection() throws SQLException {
		return pool.getConnection();
	}

	/** Shuts the database down (an in-memory one is then gone) and closes all connections. */
	public void close() {
		entityManager.getProvider().dispose();
		try (Connection connection = DriverManager.getConnection(url, "sa", "");
				Statement statement = connection.createStatement()) {
			statement.execute("SHUTDOWN");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Atlassian name converters; only the prefixed tables belong to ActiveObjects. */
	private static final class Configuration implements EntityManagerConfiguration, NameConverters {

		/**
		 * The prefix is fixed in this stub, while the ActiveObjects plug-in derives each plug-in's
		 * prefix from a hash of its key.
		 */
		private final TableNameConverter tableNameConverter = new AtlassianTableNameConverter(name -> TABLE_PREFIX + name);
		private final FieldNameConverter fieldNameConverter = new AtlassianFieldNameConverter();
		private final EntityInfoResolverFactory entityInfoResolverFactory = new CachingEntityInfoResolverFactory();

		public boolean useWeakCache() {
			return false;
		}

		public NameConverters getNameConverters() {
			return this;
		}

		public SchemaConfiguration getSchemaConfiguration() {
			return (tableName, caseSensitive) -> tableName.toUpperCase().startsWith(TABLE_PREFIX);
		}

		public EntityInfoResolverFactory getEntityInfoResolverFactory() {
			return entityInfoResolverFactory;
		}

		public TableNameConverter getTableNameConverter() {
			return tableNameConverter;
		}

		public FieldNameConverter getFieldNameConverter() {
			return fieldNameConverter;
		}

		public SequenceNameConverter getSequenceNameConverter() {
			return new AtlassianSequenceNameConverter();
		}

		public TriggerNameConverter getTriggerNameConverter() {
			return new AtlassianTriggerNameConverter();
		}

		public IndexNameConverter getIndexNameConverter() {
			return new AtlassianIndexNameConverter();
		}

		public UniqueNameConverter getUniqueNameConverter() {
			return new AtlassianUniqueNameConverter();
		}
	}
}
