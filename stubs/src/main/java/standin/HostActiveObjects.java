// Stand-in for the host (Atlassian ActiveObjects plug-in): ActiveObjects over activeobjects-core's EntityManager.
package standin;

import java.sql.SQLException;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.Transaction;

/**
 * Each call goes to the {@link EntityManager}; SQL errors come out as {@link ActiveObjectsException}.
 * A transaction opened while one is already running on the thread joins it.
 */
public class HostActiveObjects implements ActiveObjects {

	private final EntityManager entityManager;
	private final ThreadLocal<Boolean> inTransaction = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/** The launcher creates it over its database: {@code new HostActiveObjects(database)}. */
	public HostActiveObjects(HostDatabase database) {
		this.entityManager = database.getEntityManager();
	}

	/**
	 * Creates or updates the tables of the given entity interfaces (the descriptor's {@code <ao>} entities),
	 * as the ActiveObjects plug-in does when the plug-in is enabled.
	 */
	@SuppressWarnings("unchecked")
	public void migrate(Class<?>... entityTypes) {
		Class<? extends RawEntity<?>>[] types = new Class[entityTypes.length];
		for (int i = 0; i < entityTypes.length; i++) {
			types[i] = (Class<? extends RawEntity<?>>) entityTypes[i].asSubclass(RawEntity.class);
		}
		try {
			entityManager.migrate(types);
		} catch (SQLException e) {
			throw new ActiveObjectsException(e);
		}
	}

	public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
		try {
			return entityManager.create(type, params);
		} catch (SQLException e) {
			throw new ActiveObjectsException(e);
		}
	}

	public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
		try {
			return entityManager.get(type, key);
		} catch (SQLException e) {
			throw new ActiveObjectsException(e);
		}
	}

	public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
		try {
			return entityManager.find(type);
		} catch (SQLException e) {
			throw new ActiveObjectsException(e);
		}
	}

	public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
		try {
			return entityManager.find(type, query);
		} catch (SQLException e) {
			throw new ActiveObjectsException(e);
		}
	}

	public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
		try {
			return entityManager.find(type, criteria, parameters);
		} catch (SQLException e) {
			throw new ActiveObjectsException(e);
		}
	}

	public void delete(RawEntity<?>... entities) {
		try {
			entityManager.delete(entities);
		} catch (SQLException e) {
			throw new ActiveObjectsException(e);
		}
	}

	public <T> T executeInTransaction(TransactionCallback<T> callback) {
		if (inTransaction.get()) {
			return callback.doInTransaction();
		}
		inTransaction.set(Boolean.TRUE);
		try {
			return new Transaction<T>(entityManager) {
				@Override
				protected T run() {
					return callback.doInTransaction();
				}
			}.execute();
		} catch (SQLException e) {
			throw new ActiveObjectsException(e);
		} finally {
			inTransaction.remove();
		}
	}
}
