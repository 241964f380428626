-- Creates the MariaDB database and account that WEB-INF/fcconfig.xml names (run as the database root).
CREATE DATABASE IF NOT EXISTS fc CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'fc'@'localhost' IDENTIFIED BY 'fc';
CREATE USER IF NOT EXISTS 'fc'@'127.0.0.1' IDENTIFIED BY 'fc';
GRANT ALL ON fc.* TO 'fc'@'localhost';
GRANT ALL ON fc.* TO 'fc'@'127.0.0.1';
