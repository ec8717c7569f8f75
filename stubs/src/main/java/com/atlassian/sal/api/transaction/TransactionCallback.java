// Stand-in for the host (Atlassian SAL): the work run by ActiveObjects.executeInTransaction.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {

	T doInTransaction();
}
