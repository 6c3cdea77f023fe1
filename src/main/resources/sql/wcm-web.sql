-- Tables of the service gateway (web part), run after wcm-setup.sql:
--   mysql -uroot wcm < src/main/resources/sql/wcm-web.sql

-- logger switches (LoggerSwitch, LoggerSwitchMgr): whether a logger class of the services writes its log
CREATE TABLE IF NOT EXISTS WCMLOGGER (
	LOGGERID INT NOT NULL PRIMARY KEY,
	CLASSNAME VARCHAR(300) NOT NULL,
	CLASSDESC VARCHAR(500),
	STATE INT NOT NULL DEFAULT 1,
	CRUSER VARCHAR(100),
	CRTIME DATETIME
);

INSERT IGNORE INTO WCMID (TABLENAME, IDFIELDNAME, NEXTID, CACHESIZE) VALUES ('WCMLOGGER', 'LOGGERID', 0, 5);

-- document security levels (DocLevel, DocLevelServiceProvider: wcm6_doclevel); level 1 is the level "not under
-- security control" that the queries add to their lists
CREATE TABLE IF NOT EXISTS XWCMDOCLEVEL (
	DOCLEVELID INT NOT NULL PRIMARY KEY,
	LNAME VARCHAR(200) NOT NULL,
	LDESC VARCHAR(500),
	LVALUE INT NOT NULL DEFAULT 0,
	CRUSER VARCHAR(100),
	CRTIME DATETIME
);

INSERT IGNORE INTO WCMID (TABLENAME, IDFIELDNAME, NEXTID, CACHESIZE) VALUES ('XWCMDOCLEVEL', 'DOCLEVELID', 0, 5);
INSERT IGNORE INTO XWCMDOCLEVEL (DOCLEVELID, LNAME, LDESC, LVALUE, CRUSER, CRTIME)
	VALUES (1, '不受密控制', '不受密控制', 0, 'system', NOW());
