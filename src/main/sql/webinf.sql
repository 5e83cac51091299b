-- The DCA table that DcaInfoCollector reads; create it connected as the database user (EMBEDDED).
CREATE TABLE WEBINF (FIELD_NAME VARCHAR(128) NOT NULL PRIMARY KEY, FIELD_VALUE VARCHAR(1024));
