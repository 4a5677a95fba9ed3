# Schema of wd-files-cache.db at database version 14, run by DatabaseAgentOpenHelper.executeSqlScript:
# one statement ends at each ';', lines starting with '#' are skipped.
CREATE TABLE DeviceType (
id TEXT PRIMARY KEY,
type TEXT,
version TEXT,
typeName TEXT,
helpLink TEXT,
tips TEXT,
iconPath TEXT,
modifiedDate BIGINT DEFAULT 0,
iconLink TEXT,
modelName TEXT,
modelNumber TEXT,
typeId BIGINT DEFAULT 2
);

CREATE TABLE Device (
id TEXT PRIMARY KEY,
deviceTypeId TEXT,
orionDeviceId TEXT,
deviceName TEXT,
deviceUserId TEXT,
deviceUserAuth TEXT,
domainAddress TEXT,
localAddress TEXT,
localUUID TEXT,
httpPort INTEGER DEFAULT 80,
httpsPort INTEGER DEFAULT 443,
iconPath TEXT,
registed TEXT DEFAULT 'false',
createdDate INTEGER DEFAULT 0,
emailAccount TEXT DEFAULT 'false',
deviceUserName TEXT,
autoUpload TEXT DEFAULT 'false',
autoUploadDate INTEGER DEFAULT 0,
autoUploadPath TEXT,
isAdmin BOOLEAN DEFAULT 0,
deviceCSUserId TEXT,
deviceCSUserAuth TEXT,
deviceOrionVersion TEXT,
deviceSerialNumber TEXT,
isRegularUser BOOLEAN DEFAULT 0,
orionDeviceTypeId INTEGER DEFAULT 0,
ssidFreq24 TEXT,
ssidFreq5 TEXT,
passwordFreq24 TEXT,
passwordFreq5 TEXT,
sdcardSlurpEnabled BOOLEAN DEFAULT 0,
usbSlurpEnabled BOOLEAN DEFAULT 0,
autoUpdateEnabled BOOLEAN DEFAULT 0,
homeSsid TEXT,
homePassword TEXT,
isEulaAccepted BOOLEAN DEFAULT 0,
localDns TEXT
);
CREATE INDEX IDX_DEVICE_DEVICE_NAME ON Device (deviceName);
CREATE INDEX IDX_DEVICE_CREATED_DATE ON Device (createdDate);

CREATE TABLE ActivityTable (
id TEXT PRIMARY KEY,
parentId TEXT,
deviceId TEXT,
uploadDeviceId TEXT,
fullPath TEXT,
downloadPath TEXT,
uploadPath TEXT,
name TEXT,
size INTEGER DEFAULT 0,
downloadSize INTEGER DEFAULT 0,
uploadSize INTEGER DEFAULT 0,
createdDate INTEGER DEFAULT 0,
modifiedDate INTEGER DEFAULT 0,
isFolder BOOLEAN,
folderCount INTEGER DEFAULT 0,
downloadFolderCount INTEGER DEFAULT 0,
uploadFolderCount INTEGER DEFAULT 0,
fileCount INTEGER DEFAULT 0,
downloadFileCount INTEGER DEFAULT 0,
uploadFileCount INTEGER DEFAULT 0,
status INTEGER DEFAULT -2,
downloadStatus INTEGER DEFAULT -2,
uploadStatus INTEGER DEFAULT -2,
hitCount INTEGER DEFAULT 0,
startTime INTEGER DEFAULT 0,
activityDate INTEGER DEFAULT 0,
activityType TEXT,
objectId TEXT,
parentObjectId TEXT,
uploadPathObjectId TEXT,
errorCode INTEGER DEFAULT 0,
streamUrl TEXT,
rootParentId TEXT,
uploadRootParentObjectId TEXT,
uploadRootParentFullpath TEXT,
googleNameLength TEXT,
autoUpload TEXT DEFAULT 'false',
groupId TEXT
);
CREATE INDEX IDX_ACTIVITY_TABLE_DEVICE_ID ON ActivityTable (deviceId);
CREATE INDEX IDX_ACTIVITY_TABLE_PARENTID ON ActivityTable (parentId);
CREATE INDEX IDX_ACTIVITY_TABLE_DATE ON ActivityTable (activityDate);

CREATE TABLE WdChunkTable (
id TEXT PRIMARY KEY,
deviceUserId TEXT,
deviceUserAuth TEXT,
fullPath TEXT,
uploadPath TEXT,
md5 TEXT,
modifiedDate INTEGER DEFAULT 0,
size INTEGER DEFAULT 0,
chunkSize INTEGER DEFAULT 0,
offSet INTEGER DEFAULT 0
);
CREATE INDEX IDX_WDCHUNK_TABLE_INDEX ON WdChunkTable (offSet);

CREATE TABLE MusicInfo (
id TEXT PRIMARY KEY,
name TEXT,
artist TEXT,
album TEXT,
type TEXT,
musicIndex INTEGER DEFAULT 0
);
CREATE INDEX IDX_MUSIC_INFO_TABLE_INDEX ON MusicInfo (musicIndex);

CREATE TABLE DeviceUpgradeInfo (
id TEXT PRIMARY KEY,
name TEXT,
declineCheck TEXT DEFAULT 'false',
lastCheckTime INTEGER DEFAULT 0,
firwmareVersion TEXT
);

CREATE TABLE User (
id TEXT PRIMARY KEY,
email TEXT,
username TEXT,
device_id TEXT
);
