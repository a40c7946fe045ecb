-- Test data for an agent's control tables in ${schema}, and a source schema ${schema}src.
CREATE SCHEMA ${schema}src;
CREATE TABLE ${schema}src.orders (id INTEGER, amount NUMERIC(10,2));
CREATE TABLE ${schema}src.customers (id INTEGER, name VARCHAR(40));
INSERT INTO ${schema}.sq_groups VALUES ('S1', 'SALES', 'Sales Subscriber', 'pc1', 'ctl1'), ('S2', 'HR', 'HR Subscriber', 'pc2', 'ctl2'), ('S3', 'SYS', 'System', 'pc3', 'ctl3');
INSERT INTO ${schema}.sq_subscriptions (subid, subscriberid, srcschema, srctable, state, txs, rowswaiting, pending, internal, columndefs)
	SELECT g, CASE WHEN g % 2 = 0 THEN 'S1' ELSE 'S2' END, 'APP', 'T' || LPAD(g::text, 2, '0'), 1, g, g * 10, g, 0, 'X INT4'
	FROM generate_series(1, 24) g;
INSERT INTO ${schema}.sq_subscriptions (subid, subscriberid, srcschema, srctable, state, internal, columndefs) VALUES
	(25, 'S1', '${schema}src', 'orders', 1, 0, 'ID INT4,AMOUNT NUMERIC'),
	(26, 'S1', '${schema}src', 'customers', 1, 0, 'ID INT4'),
	(27, 'S3', 'SYS', 'INTERNAL', 1, 1, NULL);
INSERT INTO ${schema}.sq_publications (pubid, srcschema, srctable, state, message)
	SELECT g, 'APP', 'P' || LPAD(g::text, 2, '0'), 1 + g % 5, NULL FROM generate_series(1, 25) g;
INSERT INTO ${schema}.sq_statistics
	SELECT CASE WHEN g % 2 = 0 THEN 'CAPTURE' ELSE 'APPLY' END, 'ROWS' || (g % 3), g, g * 2, 1, g / 2.0, DATE '2026-12-01' + (g / 5), g % 24
	FROM generate_series(1, 30) g;
INSERT INTO ${schema}.sq_workers (workerid, status, hafailover, metadata) VALUES ('W1', 'Active', 1, 'tables: APP.T01'), ('W2', 'Active', 0, 'tables: APP.T02')
