-- Database setup of the application on MariaDB/MySQL, run as root:
--   mysql -uroot < src/main/resources/sql/wcm-setup.sql
-- The program's user and password are parameters (defaults wcm/wcm, as in
-- trsconfig/domain/com.calbedor.infra/config.xml):
--   mysql -uroot -e "SET @wcm_user='wcm', @wcm_password='secret'; SOURCE src/main/resources/sql/wcm-setup.sql"

CREATE DATABASE IF NOT EXISTS wcm DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;

SET @wcm_user = COALESCE(@wcm_user, 'wcm');
SET @wcm_password = COALESCE(@wcm_password, 'wcm');

SET @stmt = CONCAT('CREATE USER IF NOT EXISTS ', QUOTE(@wcm_user), '@''localhost'' IDENTIFIED BY ', QUOTE(@wcm_password));
PREPARE s FROM @stmt; EXECUTE s; DEALLOCATE PREPARE s;
SET @stmt = CONCAT('CREATE USER IF NOT EXISTS ', QUOTE(@wcm_user), '@''127.0.0.1'' IDENTIFIED BY ', QUOTE(@wcm_password));
PREPARE s FROM @stmt; EXECUTE s; DEALLOCATE PREPARE s;
SET @stmt = CONCAT('GRANT ALL PRIVILEGES ON wcm.* TO ', QUOTE(@wcm_user), '@''localhost''');
PREPARE s FROM @stmt; EXECUTE s; DEALLOCATE PREPARE s;
SET @stmt = CONCAT('GRANT ALL PRIVILEGES ON wcm.* TO ', QUOTE(@wcm_user), '@''127.0.0.1''');
PREPARE s FROM @stmt; EXECUTE s; DEALLOCATE PREPARE s;
FLUSH PRIVILEGES;

USE wcm;

-- ids of the tables (DBIdManager, ClusterDBIdManager): the next id of each table
CREATE TABLE IF NOT EXISTS WCMID (
	TABLENAME VARCHAR(50) NOT NULL PRIMARY KEY,
	IDFIELDNAME VARCHAR(50),
	NEXTID INT NOT NULL DEFAULT 0,
	CACHESIZE INT NOT NULL DEFAULT 5
);

-- system settings (Config / ConfigServer): SITEID 0 are the settings of the whole system
CREATE TABLE IF NOT EXISTS WCMCONFIG (
	CONFIGID INT NOT NULL PRIMARY KEY,
	CTYPE INT NOT NULL DEFAULT 0,
	CKEY VARCHAR(100) NOT NULL,
	CVALUE VARCHAR(2000),
	CDESC VARCHAR(200),
	ENCRYPTED TINYINT NOT NULL DEFAULT 0,
	SITEID INT NOT NULL DEFAULT 0,
	CRUSER VARCHAR(50),
	CRTIME DATETIME
);

INSERT IGNORE INTO WCMID (TABLENAME, IDFIELDNAME, NEXTID, CACHESIZE) VALUES ('WCMCONFIG', 'CONFIGID', 0, 5);
