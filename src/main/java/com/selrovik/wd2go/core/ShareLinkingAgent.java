package com.selrovik.wd2go.core;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;

import java.net.ConnectException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The addUser declared below repeats the inherited signature, so one implementation satisfies
 * both. getShares(Device, String) overloads the inherited getShares(WdFile).
 */
public interface ShareLinkingAgent extends OrionDeviceAgent {


	/**
	 * Get new share link
	 */
	public List<ShareLink> getLinks(Device device, String linkPath) throws ResponseException;

	/**
	 * Put new share links
	 */
	public boolean putLinks(Device device, List<ShareLink> links) throws ResponseException;


	/**
	 * set new share access
	 */
	public boolean postShareAccess(Device device, String linkTarget, String user, String access) throws ResponseException;

	/**
	 * update new share access
	 */
	public boolean updateShareAccess(Device device, String linkTarget, String user, String access) throws ResponseException;

	/**
	 * @param linkTarget is a shared folder path uri-encoded,
	 * or an array of paths that are combined with the comma character.
	 */
	public String postShares(Device device, String linkTarget, String user, boolean isRefresh, boolean isReadOnly, boolean isWritable) throws ResponseException;

	/**
	 * check share access for user list
	 */
	public List<String> getShareAccessList(Device device, String linkTarget) throws ResponseException;
	
	public boolean isDeviceSharedWithMe(Device device, String folderPath) throws ResponseException;
	
	/**
	  * unshare a file path
	  */
	public boolean deleteShare(Device device, String linkTarget) throws ResponseException;

	/**
	 * delete an accessed user
	 */
	public boolean deleteShareAccess(Device device, String linkTarget, String user) throws ResponseException;
	
	public boolean postLegacyDeviceShareAccess(Device device, String linkTarget) throws ResponseException;

	/**
	 * Create a device user account, legacy form
	 */	
	public Device postLegacyDeviceUser(Device device, String user, String password) throws ResponseException;
	/**
	 * Create a device user account with email and full name
	 */	
	public Device postDeviceUser(Device device, String user, String password, String email, String fullname) throws ResponseException;
	
	public boolean postLegacyDeviceShare(Device device, String linkTarget) throws ResponseException;

	/**
	 * Get new share link info
	 */
	public List<WdFile> getShareInfo(Device device, String linkPath, boolean isLinkPath) throws ResponseException;

	/**
	 * delete a link
	 */
	public boolean deleteLink(Device device, String linkUrl) throws ResponseException;


	/**
	 * get the current new users list for multiple post user
	 */
	public List<CreateUser> getAllUsers(Device device) throws ResponseException;

	/**
	 * update all users to server
	 */
	public boolean postDeviceUserList(Device device, List<CreateUser> deviceUserList) throws ResponseException;


	/**
	 * update a user to server
	 */
	public boolean updateUserWithEmail(Device device, String user, String email) throws ResponseException;


	/**
	 * Returns a boxed Boolean, so the type admits null, and auto-unboxing a null throws
	 * NullPointerException. ConnectException is declared alongside ResponseException.
	 */
	public Boolean isUserExists(Device device, String userName) throws ConnectException, ResponseException;

	public void postMultipleDeviceUsers(Device device, List<CreateUser> selectedCloudUsers) throws ResponseException;

	/**
	 * Create a device user account, legacy form
	 */	
	public String postLegacyCreateUser(Device device, String userName, String deviceUserName)
			throws ResponseException;

	public String getUsersFullName(Device device, String userName) throws ResponseException;

	/**
	 * Get Device User List
	 */
	public List<ShareUser> getDeviceUserList(Device device) throws ResponseException;

	/**
	 * Overloads the inherited getShares(WdFile); this one takes the device and a path string.
	 */
	public List<WdFile> getShares(Device device, String strSharePath) throws ResponseException;

	/**
	  * get Device serial
	  */
	
	public String getDeviceSerial(Device device)  throws ResponseException;

	/**
	 * Create a device user account
	 */	
	public boolean addUser(Device device, String user, String password, String email) throws ResponseException;
	/**
	 * Delete several links
	 */
	public boolean deleteLinks(Device device, List<ShareLink> deleteLinks) throws ResponseException;
	
	/**
	 * Get the emails of the device users
	 */
	public Set<String> getDeviceUsersEmail(Device device) throws ResponseException;

	
	public String getHmac(Device device, String sharePath) throws ResponseException;
	
	
	/**
	 * create eternal share notification event
	 */
    public boolean createEmailEvent(Device device, String receivedEmail, String senderFullName,
			String sharePath, String friendList, String notification, List<WdFile> selectFiles,
			String orionUser, String locale) throws ResponseException;
	
    
    /**
	 * create eternal share event
	 */
    public String createShareEvent(Device device, String orionUserName, 
    		String externalUserInfoList, String selectfile) throws ResponseException; 

    public boolean createShare(Device device, String selectfile) throws ResponseException;
    
    /**
     * Declares no checked exception, unlike the other calls in this interface.
     */
    public void addToDBActivity(String fileName, Device device, String string, WdFileManager fileManager);

	/**
	 * Plain holder used when posting users. Fields are package-private and may all be null after
	 * the no-argument constructor.
	 */
	public class CreateUser {
		
		List<String> emails;
		String fullName;
		String userName;
		
		public CreateUser() {
			
		}

		public CreateUser(String email, String fullName, String userName) {
			super();
			// singletonList is immutable, so adding to getEmails() throws. A null email gives a
			// one-element list holding null, for which getEmail returns null.
			this.emails = Collections.singletonList(email);
			this.fullName = fullName;
			this.userName = userName;
		}
		
		public CreateUser(List<String> email, String fullName, String userName) {
			super();
			// The list is kept as passed, not copied, and may be null.
			this.emails = email;
			this.fullName = fullName;
			this.userName = userName;
		}
		
		// only the first email is used
		public String getEmail() {
			// A null or empty list yields null; any emails after the first are ignored here.
			if(emails != null && !emails.isEmpty())
				return emails.get(0);
			else
				return null;
		}
		
		public List<String> getEmails() {
			return emails;
		}

		public String getFullName() {
			return fullName;
		}
		
		public String getUserName() {
			return userName;
		}
		
		public void setEmails(List<String> value) {
			this.emails = value;
		}
		
		public void setFullName(String value) {
			this.fullName = value;
		}
		
		public void setUserName(String value) {
			this.userName = value;
		}
		
		
		/**
		 * Two users match if they share any non-null email or have the same non-null userName. For
		 * example, emails {a, b} and {b, c} match even with different names.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			CreateUser that = (CreateUser) o;
			
			boolean emailEquals = false;
			// When this side has no emails, only the userName can produce a match. Two users built
			// with no arguments are therefore never equal unless they are the same instance.
			if(this.emails != null) {
				for (String email: this.emails) {
					if (email != null && that.emails != null && that.emails.contains(email)) {
						emailEquals = true;
						break;
					}
				}
			}
			
			boolean nameEquals = false;
			if(this.userName != null && that.userName != null) {
				nameEquals = this.userName.equals(that.userName);
			}

			return (emailEquals || nameEquals);
		}
		
		@Override
		public int hashCode() {
			// equals matches on any shared email or on the userName, and such matches can chain
			// between any two users, so only a constant hash stays consistent with it.
		    return 1;
		}
	}
	
	/**
	 * Plain holder with package-private fields; every field may be null.
	 */
	public class ShareUser {
		public String getEmail() {
			return email;
		}

		public String getFirstName() {
			return firstName;
		}

		public String getLastName() {
			return lastName;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		public void setLastName(String lastName) {
			this.lastName = lastName;
		}

		String email;
		String firstName;
		String lastName;
	}
	
	/**
	 * Plain holder with package-private fields; every field may be null.
	 */
	public class ShareLink {
		
		String targetPath;
		String linkPath;
		String user;
		
		public String getTargetPath() {
			return targetPath;
		}

		public String getLinkPath() {
			return linkPath;
		}

		public String getUser() {
			return user;
		}

		public void setTargetPath(String value) {
			this.targetPath = value;
		}

		public void setLinkPath(String value) {
			this.linkPath = value;
		}
		
		public void setUser(String value) {
			this.user = value;
		}

	}
}
