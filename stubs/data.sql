-- Sample rows for the example and the tests, loaded after userservice-schema.sql into the
-- in-memory database that stands in for the Oracle one.
INSERT INTO user_ VALUES ('alice', 'alice@example.com');
INSERT INTO user_ VALUES ('bob', 'bob@example.com');

INSERT INTO idmda.COMPANY_MDMACC_SOLDTO VALUES ('M1', 'S11');
INSERT INTO idmda.COMPANY_MDMACC_SOLDTO VALUES ('M1', 'S12');
INSERT INTO idmda.COMPANY_MDMACC_SOLDTO VALUES ('M2', 'S21');

INSERT INTO idmda.company_detail VALUES ('M1', 'Acme France', '2 Main St', 'Paris', 'FR', '+33 1 40 00 00 00', 'EUR', 'SOLDTO', 'LEGAL', 'A', 'L1', 'D1', 'Acme France Holding', 'G1', 'Acme Global');
INSERT INTO idmda.company_detail VALUES ('M2', 'Acme Deutschland', '5 Hauptstrasse', 'Berlin', 'DE', '+49 30 000000', 'EUR', 'SHIPTO', 'LEGAL', 'A', 'L2', 'D2', 'Acme Germany Holding', 'G1', 'Acme Global');
INSERT INTO idmda.company_detail VALUES ('M3', 'Acme Old', '1 Old Rd', 'Lyon', 'FR', NULL, 'EUR', 'SOLDTO', 'LEGAL', 'I', 'L3', 'D1', 'Acme France Holding', 'G1', 'Acme Global');

INSERT INTO idmda.CONFIG_USER_PREFENECES_DETAILS VALUES ('LANGUAGE', 'DB', 'language', 'KEY1');
INSERT INTO idmda.CONFIG_USER_PREFENECES_DETAILS VALUES ('THEME', 'LDAP', 'theme', 'KEY1');
INSERT INTO idmda.CONFIG_USER_PREFENECES_DETAILS VALUES ('THEME', 'LDAP', 'theme', 'KEY2');

INSERT INTO idmda.STORE_USER_PREFERENCES VALUES ('1001', 'language', 'en');
INSERT INTO idmda.STORE_USER_PREFERENCES VALUES ('1001', 'currency', 'EUR');
