-- Database of the device host: devices, their parameters, events and alerts, the request queue
-- (messages) and the routines the host and its test programs call. MariaDB.
DROP DATABASE IF EXISTS oncuedata;
CREATE DATABASE oncuedata;
USE oncuedata;

CREATE TABLE products (
  id INT PRIMARY KEY,
  pdiid INT NOT NULL,
  name VARCHAR(64)
);

CREATE TABLE parameterdefinitions (
  id INT PRIMARY KEY,
  pdiid INT NOT NULL,
  typename VARCHAR(32) NOT NULL,
  displayname VARCHAR(64),
  unitname VARCHAR(32),
  divider INT NOT NULL DEFAULT 1
);

CREATE TABLE devices (
  id INT AUTO_INCREMENT PRIMARY KEY,
  serialnumber VARCHAR(64) NOT NULL UNIQUE,
  ipaddress VARCHAR(64),
  hostname VARCHAR(64),
  product_id INT NOT NULL DEFAULT 0,
  `password` VARCHAR(128)
);

-- connection_count: 1 a connection, -1 a disconnection; device -999 host start, -888 host stop
CREATE TABLE deviceconnectionlog (
  id INT AUTO_INCREMENT PRIMARY KEY,
  device_id INT NOT NULL,
  connection_count INT NOT NULL,
  hostname VARCHAR(64),
  ipaddress VARCHAR(64),
  logtime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE hoststatelog (
  id INT AUTO_INCREMENT PRIMARY KEY,
  hostname VARCHAR(64),
  state VARCHAR(64),
  detail VARCHAR(255),
  logtime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE parameters (
  parameterdefinition_id INT NOT NULL,
  device_id INT NOT NULL,
  `value` VARCHAR(255),
  usercreated VARCHAR(64),
  usermodified VARCHAR(64),
  datecreated DATETIME,
  datemodified DATETIME,
  version INT NOT NULL DEFAULT 1,
  PRIMARY KEY (parameterdefinition_id, device_id)
);

CREATE TABLE parameterslog (
  id INT AUTO_INCREMENT PRIMARY KEY,
  parameterdefinition_id INT NOT NULL,
  device_id INT NOT NULL,
  `value` VARCHAR(255),
  datecreated DATETIME
);

CREATE TABLE events (
  id INT AUTO_INCREMENT PRIMARY KEY,
  device_id INT NOT NULL,
  deviceeventid INT NOT NULL,
  `active` BOOLEAN,
  eventTime DATETIME,
  isEventTimeEstimated BOOLEAN,
  controllerOnTime BIGINT,
  engineRunTime BIGINT,
  eventlevel INT,
  fmi INT,
  parameterdefinition_id INT,
  oldVaLue VARCHAR(255),
  newValue VARCHAR(255),
  usercreated VARCHAR(64),
  usermodified VARCHAR(64),
  datecreated DATETIME,
  datemodified DATETIME,
  version INT,
  UNIQUE KEY one_event (device_id, deviceeventid, eventTime, controllerOnTime)
);

CREATE TABLE activealerts (
  id INT AUTO_INCREMENT PRIMARY KEY,
  device_id INT NOT NULL,
  deviceeventid INT NOT NULL,
  `active` BOOLEAN,
  eventTime DATETIME,
  isEventTimeEstimated BOOLEAN,
  controllerOnTime BIGINT,
  engineRunTime BIGINT,
  eventlevel INT,
  fmi INT,
  parameterdefinition_id INT,
  oldVaLue VARCHAR(255),
  newValue VARCHAR(255),
  usercreated VARCHAR(64),
  usermodified VARCHAR(64),
  datecreated DATETIME,
  datemodified DATETIME,
  age INT NOT NULL DEFAULT 0
);

CREATE TABLE eventdefinitions (
  id INT PRIMARY KEY,
  pdieventid INT NOT NULL,
  levelvalue INT NOT NULL DEFAULT 0,
  fmivalue INT NOT NULL DEFAULT 0,
  parameterdefinition_id INT NOT NULL DEFAULT 0,
  name VARCHAR(64)
);

CREATE TABLE supportedeventsbyproduct (
  eventdefinition_id INT NOT NULL,
  product_id INT NOT NULL,
  PRIMARY KEY (eventdefinition_id, product_id)
);

CREATE TABLE firmwares (
  id INT AUTO_INCREMENT PRIMARY KEY,
  product_id INT,
  version VARCHAR(32),
  image LONGBLOB
);

-- recordstatus_id: 1 waiting, 2 being processed, 3 timed out, 4 answered (result kept)
CREATE TABLE messages (
  id INT AUTO_INCREMENT PRIMARY KEY,
  device_id INT NOT NULL,
  service_id INT NOT NULL,
  intkey INT,
  strvalue VARCHAR(255),
  recordstatus_id INT NOT NULL DEFAULT 1,
  result INT,
  datecreated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  datemodified TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE VIEW host_view_parameter_definition AS
  SELECT id, pdiid, typename AS typeName, displayname AS displayName, unitname AS unitName, divider
  FROM parameterdefinitions;

CREATE VIEW host_view_request AS
  SELECT id AS request_id, device_id, service_id AS service, intkey, strvalue
  FROM messages WHERE recordstatus_id = 1 ORDER BY id;

DELIMITER //

CREATE PROCEDURE log_host_state(IN p_hostname VARCHAR(64), IN p_state VARCHAR(64), IN p_detail VARCHAR(255))
BEGIN
  INSERT INTO hoststatelog (hostname, state, detail) VALUES (p_hostname, p_state, p_detail);
END //

CREATE FUNCTION device_connected(p_serial VARCHAR(64), p_hostname VARCHAR(64), p_product INT) RETURNS INT
BEGIN
  DECLARE v_id INT DEFAULT NULL;
  SELECT id INTO v_id FROM devices WHERE serialnumber = p_serial;
  IF v_id IS NULL THEN
    INSERT INTO devices (serialnumber) VALUES (p_serial);
    SET v_id = LAST_INSERT_ID();
  END IF;
  UPDATE devices SET hostname = p_hostname, product_id = p_product WHERE id = v_id;
  INSERT INTO deviceconnectionlog (device_id, connection_count, hostname) VALUES (v_id, 1, p_hostname);
  RETURN v_id;
END //

CREATE PROCEDURE device_disconnected(IN p_device INT, IN p_address VARCHAR(64), IN p_hostname VARCHAR(64))
BEGIN
  UPDATE devices SET ipaddress = NULL, hostname = NULL WHERE id = p_device;
  INSERT INTO deviceconnectionlog (device_id, connection_count, hostname, ipaddress) VALUES (p_device, -1, p_hostname, p_address);
END //

CREATE PROCEDURE set_device_properties(IN p_device INT, IN p_address VARCHAR(64), IN p_password VARCHAR(128))
BEGIN
  UPDATE devices SET ipaddress = p_address, `password` = p_password WHERE id = p_device;
END //

CREATE PROCEDURE mark_request_as_being_processed(IN p_request INT)
BEGIN
  UPDATE messages SET recordstatus_id = 2, datemodified = CURRENT_TIMESTAMP
  WHERE id = p_request AND recordstatus_id IN (1, 2);
END //

CREATE PROCEDURE mark_request_as_being_rollback(IN p_request INT)
BEGIN
  UPDATE messages SET recordstatus_id = 1, datemodified = CURRENT_TIMESTAMP
  WHERE id = p_request AND recordstatus_id = 2;
END //

CREATE PROCEDURE update_request_result(IN p_result INT, IN p_request INT)
BEGIN
  UPDATE messages SET recordstatus_id = 4, result = p_result, datemodified = CURRENT_TIMESTAMP
  WHERE id = p_request;
END //

CREATE FUNCTION get_firmware(p_firmware INT) RETURNS LONGBLOB
BEGIN
  RETURN (SELECT image FROM firmwares WHERE id = p_firmware);
END //

DELIMITER ;

-- requests still being processed after 15 seconds have timed out
CREATE EVENT requests_time_out ON SCHEDULE EVERY 5 SECOND DO
  UPDATE messages SET recordstatus_id = 3
  WHERE recordstatus_id = 2 AND datemodified < CURRENT_TIMESTAMP - INTERVAL 15 SECOND;

-- products: the boot loader's main boards and the simulated controller (pdi 70)
INSERT INTO products (id, pdiid, name) VALUES
  (1, 36, 'RSA II'), (2, 37, 'Product 37'), (3, 38, 'Product 38'), (4, 42, 'Product 42'),
  (5, 43, 'Product 43'), (6, 44, 'Product 44'), (7, 47, 'Product 47'), (8, 49, 'Product 49'),
  (9, 50, 'Product 50'), (10, 70, 'Product 70');

INSERT INTO parameterdefinitions (id, pdiid, typename, displayname, unitname, divider) VALUES
  (101, 1000, 'UInt16', 'Vendor', NULL, 1),
  (102, 1001, 'ProductId', 'Product', NULL, 1),
  (103, 1002, 'Version', 'Firmware Version', NULL, 1),
  (104, 1421, 'String', 'Genset Serial Number', NULL, 1),
  (105, 1471, 'Enum', 'Genset State', NULL, 1),
  (106, 1504, 'UInt32', 'Controller Total Operation Time', 'h', 10),
  (107, 4018, 'Boolean', 'Network Connection Established', NULL, 1),
  (108, 4019, 'Boolean', 'Media Connected', NULL, 1),
  (109, 10007, 'String', 'Server Name', NULL, 1);

INSERT INTO eventdefinitions (id, pdieventid, levelvalue, fmivalue, parameterdefinition_id, name) VALUES
  (1, 327, 0, 0, 0, 'Lost socket to device'),
  (2, 100, 1, 0, 105, 'Genset state changed'),
  (3, 200, 2, 3, 0, 'Low battery voltage');

INSERT INTO supportedeventsbyproduct (eventdefinition_id, product_id)
  SELECT e.id, p.id FROM eventdefinitions e CROSS JOIN products p;
