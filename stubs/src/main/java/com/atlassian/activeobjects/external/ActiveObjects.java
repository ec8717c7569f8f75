// Stand-in for the host (Atlassian ActiveObjects plug-in): the entity access the plug-in is given; standin.HostActiveObjects implements it.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public interface ActiveObjects {

	<T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

	<T extends RawEntity<K>, K> T get(Class<T> type, K key);

	<T extends RawEntity<K>, K> T[] find(Class<T> type);

	<T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

	<T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);

	void delete(RawEntity<?>... entities);

	<T> T executeInTransaction(TransactionCallback<T> callback);
}
