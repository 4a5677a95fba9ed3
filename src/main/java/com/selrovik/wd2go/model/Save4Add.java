/*
 * Plain holder for list state: a current list position, an editable flag, and folder and
 * selected-downloaded-item values for a main side and a "right" side. Each field has a bare getter
 * and setter with no checks, and the fields start at zero and false until set.
 */
package com.selrovik.wd2go.model;

public class Save4Add
{
	private int     mCurrentListPosition;
	private int     mHasFolders;
	private int     mRightHasFolders;
	private boolean mEditable;
	
	/**
	 * Paired with the Right-prefixed field below; setters overwrite, nothing here increments.
	 */
	private int     mSelectedDownloadedItems;
	private int     mRightSelectedDownloadedItems;

	public int getCurrentListPosition()
	{
		return mCurrentListPosition;
	}

	public void setCurrentListPosition(int currentListPosition)
	{
		mCurrentListPosition = currentListPosition;
	}

	public boolean isEditable()
	{
		return mEditable;
	}

	public void setEditable(boolean editable)
	{
		mEditable = editable;
	}

	public int getHasFolders()
	{
		return mHasFolders;
	}

	public void setHasFolders(int hasFolders)
	{
		mHasFolders = hasFolders;
	}

	public int getSelectedDownloadedItems()
	{
		return mSelectedDownloadedItems;
	}

	public void setSelectedDownloadedItems(int selectedDownloadedItems)
	{
		mSelectedDownloadedItems = selectedDownloadedItems;
	}

	public int getRightHasFolders()
	{
		return mRightHasFolders;
	}

	public void setRightHasFolders(int rightHasFolders)
	{
		mRightHasFolders = rightHasFolders;
	}

	public int getRightSelectedDownloadedItems()
	{
		return mRightSelectedDownloadedItems;
	}

	public void setRightSelectedDownloadedItems(int rightSelectedDownloadedItems)
	{
		mRightSelectedDownloadedItems = rightSelectedDownloadedItems;
	}
}
