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
