/*
 * Checked exception thrown by repository saves; callers here catch it, log it and report failure.
 */
package com.selrovik.android.domain.exception;

public class RepositoryException extends Exception
{
}
