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

-- the latest snapshot of a device's alerts has the lowest age
CREATE TABLE activealerts LIKE events;
ALTER TABLE activealerts DROP INDEX one_event, CHANGE version age INT NOT NULL DEFAULT 0;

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

-- ---------------------------------------------------------------------------------------------
-- What the replay test programs (player.TestDeviceToHost, TestHost, TestHostToDevice) call.

-- the request each test made (1 reset, 2 set password, 3 set parameter)
CREATE TABLE testrequests (
  test_id INT PRIMARY KEY,
  message_id INT NOT NULL
);

-- the rows that made a check of test() fail
CREATE TABLE _diff_parameter LIKE parameters;
CREATE TABLE _diff_event LIKE events;

DELIMITER //

-- queues test request p_test for the device ChicagoOne; request 1 is messages row 1, left waiting
CREATE PROCEDURE testrequestprepare(IN p_test INT)
BEGIN
  DECLARE v_device INT;
  INSERT IGNORE INTO devices (serialnumber) VALUES ('ChicagoOne');
  SELECT id INTO v_device FROM devices WHERE serialnumber = 'ChicagoOne';
  IF p_test = 1 THEN
    DELETE FROM messages WHERE id = 1;
    INSERT INTO messages (id, device_id, service_id, intkey) VALUES (1, v_device, 3, 1);
  ELSEIF p_test = 2 THEN
    INSERT INTO messages (device_id, service_id, intkey, strvalue) VALUES (v_device, 6, 0, SHA1('KPDPChicagoOne'));
  ELSE
    INSERT INTO messages (device_id, service_id, intkey, strvalue) VALUES (v_device, 2, 1504, '1500');
  END IF;
  REPLACE INTO testrequests (test_id, message_id) VALUES (p_test, IF(p_test = 1, 1, LAST_INSERT_ID()));
END //

-- 1 once test request p_test is answered with result 0, else 0
CREATE PROCEDURE testrequestresult(OUT p_count INT, IN p_test INT)
BEGIN
  SELECT COUNT(*) INTO p_count FROM messages m JOIN testrequests t ON t.message_id = m.id
  WHERE t.test_id = p_test AND m.recordstatus_id = 4 AND m.result = 0;
END //

-- 'passed' when the device's row shows its connection: address, host, product and password set
CREATE PROCEDURE testdeviceconnect(IN p_serial VARCHAR(64), OUT p_result VARCHAR(64))
BEGIN
  SELECT IF(COUNT(*) = 1, 'passed', 'failed') INTO p_result FROM devices
  WHERE serialnumber = p_serial AND ipaddress IS NOT NULL AND hostname IS NOT NULL AND hostname <> 'nohost'
    AND product_id <> 0 AND `password` IS NOT NULL AND `password` <> 'nopass';
END //

-- parameter: the device has parameters, its serial among them, and none empty or unreadable;
-- event: the device has events, each of a known definition; disconnect: the device's address is
-- cleared and its last connection log row is a disconnection (waiting up to 10 s for the host)
CREATE PROCEDURE test(IN p_serial VARCHAR(64), OUT p_parameter VARCHAR(64), OUT p_event VARCHAR(64), OUT p_disconnect VARCHAR(64))
BEGIN
  DECLARE v_device INT;
  DECLARE v_tries INT DEFAULT 0;
  SELECT id INTO v_device FROM devices WHERE serialnumber = p_serial;

  DELETE FROM _diff_parameter;
  INSERT INTO _diff_parameter SELECT * FROM parameters
  WHERE device_id = v_device AND (`value` IS NULL OR `value` LIKE 'wrong size%'
    OR (parameterdefinition_id = (SELECT id FROM parameterdefinitions WHERE pdiid = 1421) AND `value` <> p_serial));
  SET p_parameter = IF((SELECT COUNT(*) FROM _diff_parameter) = 0
    AND (SELECT COUNT(*) FROM parameters p JOIN parameterdefinitions d ON d.id = p.parameterdefinition_id
         WHERE p.device_id = v_device AND d.pdiid = 1421) = 1, 'passed', 'failed');

  DELETE FROM _diff_event;
  INSERT INTO _diff_event SELECT * FROM events e
  WHERE e.device_id = v_device AND NOT EXISTS (SELECT 1 FROM eventdefinitions d WHERE d.pdieventid = e.deviceeventid);
  SET p_event = IF((SELECT COUNT(*) FROM _diff_event) = 0
    AND (SELECT COUNT(*) FROM events WHERE device_id = v_device) > 0, 'passed', 'failed');

  WHILE v_tries < 20 AND EXISTS (SELECT 1 FROM devices WHERE id = v_device AND ipaddress IS NOT NULL) DO
    DO SLEEP(0.5);
    SET v_tries = v_tries + 1;
  END WHILE;
  SET p_disconnect = IF(EXISTS (SELECT 1 FROM devices WHERE id = v_device AND ipaddress IS NULL)
    AND (SELECT connection_count FROM deviceconnectionlog WHERE device_id = v_device ORDER BY id DESC LIMIT 1) = -1,
    'passed', 'failed');
END //

DELIMITER ;
