-- Stand-in for the capture agent's own DDL: the control tables an agent keeps in its control
-- schema. The Launch Agent stand-in runs it on an agent's first start; ${schema} is the schema.
CREATE SCHEMA IF NOT EXISTS ${schema};
CREATE TABLE IF NOT EXISTS ${schema}.sq_workers (
	workerid VARCHAR(64) PRIMARY KEY,
	status VARCHAR(32) NOT NULL,
	logposition VARCHAR(64),
	updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	hafailover SMALLINT DEFAULT 0,
	metadata VARCHAR(4000)
);
CREATE TABLE IF NOT EXISTS ${schema}.sq_groups (
	subscriberid VARCHAR(32) PRIMARY KEY,
	groupname VARCHAR(128) NOT NULL,
	subscribername VARCHAR(128),
	computername VARCHAR(128),
	controldbname VARCHAR(128)
);
CREATE TABLE IF NOT EXISTS ${schema}.sq_subscriptions (
	subid INTEGER PRIMARY KEY,
	subscriberid VARCHAR(32) NOT NULL,
	srcschema VARCHAR(128) NOT NULL,
	srctable VARCHAR(128) NOT NULL,
	state SMALLINT NOT NULL DEFAULT 0,
	currentdef SMALLINT NOT NULL DEFAULT 1,
	txs INTEGER,
	rowswaiting INTEGER,
	oldest TIMESTAMP,
	pending INTEGER,
	internal SMALLINT NOT NULL DEFAULT 0,
	columndefs VARCHAR(4000),
	lstupdate TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS ${schema}.sq_publications (
	pubid INTEGER PRIMARY KEY,
	srcschema VARCHAR(128) NOT NULL,
	srctable VARCHAR(128) NOT NULL,
	state SMALLINT NOT NULL DEFAULT 1,
	lstupdate TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	message VARCHAR(1024),
	journal VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS ${schema}.sq_statistics (
	component VARCHAR(64) NOT NULL,
	statname VARCHAR(64) NOT NULL,
	statvalue INTEGER,
	maxvalue INTEGER,
	minvalue INTEGER,
	avgvalue DOUBLE PRECISION,
	statdate DATE NOT NULL,
	stathour INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS ${schema}.sq_remote_journals (
	name VARCHAR(64) PRIMARY KEY,
	host VARCHAR(255) NOT NULL,
	rdb VARCHAR(18),
	jrnlib VARCHAR(10) NOT NULL,
	jrnname VARCHAR(10) NOT NULL,
	uid VARCHAR(128) NOT NULL,
	cred VARCHAR(128) NOT NULL,
	rschema VARCHAR(128) NOT NULL
)
