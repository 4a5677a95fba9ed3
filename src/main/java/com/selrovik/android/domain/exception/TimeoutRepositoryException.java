/*
 * Subtype of RepositoryException that connectNetwork catches on its own and treats as a successful
 * transaction.
 */
package com.selrovik.android.domain.exception;

public class TimeoutRepositoryException extends RepositoryException
{
}
