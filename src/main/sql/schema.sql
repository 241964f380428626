-- MariaDB schema for the tables the program's own SQL names (table names are case-sensitive here).

CREATE TABLE FC_MAXBH (
  biaoshi VARCHAR(100) NOT NULL PRIMARY KEY,
  recnum INT
);

CREATE TABLE FC_BILLZL (
  djid INT NOT NULL PRIMARY KEY,
  djsn VARCHAR(100),
  dj_name VARCHAR(255),
  djlx VARCHAR(100),
  djposition VARCHAR(255),
  userType VARCHAR(100),
  designtext LONGTEXT,
  xmltext LONGTEXT
);

CREATE TABLE FC_ENTITY (
  tbname VARCHAR(100) NOT NULL PRIMARY KEY,
  tbchnname VARCHAR(255),
  sortNo INT,
  permit INT
);

CREATE TABLE FC_ENTITYSUB (
  tbname VARCHAR(100) NOT NULL,
  fdname VARCHAR(100) NOT NULL,
  chnname VARCHAR(255),
  fdtype VARCHAR(20),
  fdsize INT,
  sortNo INT,
  PRIMARY KEY (tbname, fdname)
);

CREATE TABLE FC_ATTACH (
  attachid VARCHAR(11) NOT NULL PRIMARY KEY,
  djbh VARCHAR(100),
  djsn VARCHAR(100),
  filename VARCHAR(255),
  extend VARCHAR(20),
  bz VARCHAR(255),
  filepos VARCHAR(255),
  filedata LONGBLOB
);

CREATE TABLE FCS_EMPLOYEE (
  semployeeid VARCHAR(50) NOT NULL PRIMARY KEY,
  semployeename VARCHAR(100)
);

CREATE TABLE fcq_user (
  userid VARCHAR(50) NOT NULL PRIMARY KEY,
  username VARCHAR(100),
  loginname VARCHAR(100),
  password VARCHAR(100),
  profileid VARCHAR(50),
  roleid VARCHAR(50),
  skin VARCHAR(50)
);

CREATE TABLE FCQ_USERLOGNOTE (
  id VARCHAR(11) NOT NULL PRIMARY KEY,
  userId VARCHAR(100),
  loginTime DATETIME,
  logoutTime DATETIME,
  loginIp VARCHAR(100),
  moduleId VARCHAR(100)
);

CREATE TABLE fcq_profilesub (
  profileid VARCHAR(50),
  detail VARCHAR(100),
  permit VARCHAR(10)
);

CREATE TABLE fcq_role (
  roleId VARCHAR(50) NOT NULL PRIMARY KEY,
  parentId VARCHAR(50)
);

CREATE TABLE fcq_sharerule (
  tbname VARCHAR(100),
  fromId VARCHAR(50),
  toId VARCHAR(50)
);

CREATE TABLE FC_REPORTFILE (
  sName VARCHAR(255) NOT NULL PRIMARY KEY,
  sText LONGTEXT,
  userType VARCHAR(100)
);

CREATE TABLE e_group (
  sdw VARCHAR(100)
);
