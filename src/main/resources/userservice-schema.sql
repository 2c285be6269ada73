-- The tables and columns that com.dranotia.userservice.UserService reads and writes (Oracle).
-- On Oracle, idmda is the user that owns its tables; create that user in place of the schema below.
CREATE SCHEMA idmda;

CREATE TABLE user_ (
	userid       VARCHAR2(75) PRIMARY KEY,
	emailaddress VARCHAR2(254)
);

CREATE TABLE idmda.COMPANY_MDMACC_SOLDTO (
	mdm_acc_number  VARCHAR2(40) NOT NULL,
	company_sold_to VARCHAR2(40) NOT NULL
);

CREATE TABLE idmda.company_detail (
	company_da_id                 VARCHAR2(40) PRIMARY KEY,
	company_legal_name            VARCHAR2(200),
	company_street                VARCHAR2(200),
	company_city                  VARCHAR2(100),
	company_country               VARCHAR2(100),
	company_primary_telephone     VARCHAR2(40),
	company_currency              VARCHAR2(10),
	company_role                  VARCHAR2(40),
	company_type                  VARCHAR2(40),
	company_status                CHAR(1),
	company_mdm_id                VARCHAR2(40),
	company_mdm_domestic_ult_no   VARCHAR2(40),
	company_mdm_domestic_ult_name VARCHAR2(200),
	company_mdm_global_ult_no     VARCHAR2(40),
	company_mdm_global_ult_name   VARCHAR2(200)
);

CREATE TABLE idmda.STORE_USER_PREFERENCES (
	USERNUMBER VARCHAR2(40) NOT NULL,
	NAME       VARCHAR2(100) NOT NULL,
	VALUE      VARCHAR2(4000),
	PRIMARY KEY (USERNUMBER, NAME)
);

CREATE TABLE idmda.CONFIG_USER_PREFENECES_DETAILS (
	PREF_NAME   VARCHAR2(100) NOT NULL,
	DESTINATION VARCHAR2(10) NOT NULL,
	NAME        VARCHAR2(100) NOT NULL,
	SHARED_KEY  VARCHAR2(100) NOT NULL
);

CREATE TABLE idmda.AUDIT_USER_SERVICE (
	EMAIL          VARCHAR2(254),
	PREFRENCE      VARCHAR2(100),
	ACTION         VARCHAR2(20),
	ACTIONDATE     VARCHAR2(19),
	APP_SHARED_KEY VARCHAR2(100)
);
