-- Control center database: the agent registry and the task table the Launch Agent carries out.
CREATE TABLE IF NOT EXISTS sq_agents (
	agentid VARCHAR(64) PRIMARY KEY,
	seq SERIAL,
	name VARCHAR(128) NOT NULL UNIQUE,
	agenttype SMALLINT NOT NULL,
	state SMALLINT NOT NULL DEFAULT 2,
	parentid VARCHAR(64),
	host VARCHAR(255),
	dbname VARCHAR(255),
	srcschema VARCHAR(128),
	srcuser VARCHAR(128),
	srcpassword VARCHAR(128),
	srcdriver VARCHAR(255),
	srcurl VARCHAR(1024),
	controldb VARCHAR(128),
	agentschema VARCHAR(128) NOT NULL,
	agentuser VARCHAR(128),
	agentpassword VARCHAR(128),
	agentdriver VARCHAR(255),
	agenturl VARCHAR(1024),
	directory VARCHAR(1024),
	startmode VARCHAR(16),
	backstart TIMESTAMP
);
CREATE TABLE IF NOT EXISTS sq_tasks (
	taskid SERIAL PRIMARY KEY,
	task VARCHAR(32) NOT NULL,
	agentid VARCHAR(64),
	object VARCHAR(255),
	options VARCHAR(1024),
	status VARCHAR(1024) NOT NULL,
	userid VARCHAR(128),
	initiated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	updated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
)
