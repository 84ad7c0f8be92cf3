-- Stand-in for the OceanBase server in Oracle mode: the Oracle dictionary views that DdlRunner
-- reads, derived from MariaDB's own catalog (information_schema, mysql.proc). Loaded into the
-- stand-in's schema by stubs/db.sh; written for sql_mode=ORACLE. Owners and object names are
-- upper case; MariaDB's own schemas stay out; user_* views show the current schema.

CREATE OR REPLACE VIEW all_objects AS
SELECT UPPER(table_schema) AS owner, UPPER(table_name) AS object_name,
       CASE table_type WHEN 'VIEW' THEN 'VIEW' WHEN 'SEQUENCE' THEN 'SEQUENCE' ELSE 'TABLE' END AS object_type
  FROM information_schema.tables
 WHERE table_schema NOT IN ('mysql', 'information_schema', 'performance_schema', 'sys')
UNION ALL
SELECT UPPER(db), UPPER(name), type
  FROM mysql.proc
 WHERE db NOT IN ('mysql', 'information_schema', 'performance_schema', 'sys');

CREATE OR REPLACE VIEW user_objects AS
SELECT object_name, object_type FROM all_objects WHERE owner = UPPER(DATABASE());

-- A unit's source as Oracle keeps it, without CREATE, one row a line numbered from 1.
CREATE OR REPLACE VIEW all_source AS
SELECT u.owner, u.name, u.type, n.seq AS line,
       SUBSTRING_INDEX(SUBSTRING_INDEX(u.src, CHR(10), n.seq), CHR(10), -1) AS text
  FROM (SELECT UPPER(db) AS owner, UPPER(name) AS name, type,
               CONCAT(type, ' ', name,
                      CASE WHEN param_list <> '' THEN CONCAT('(', CONVERT(param_list USING utf8mb4), ')') ELSE '' END,
                      CASE WHEN returns <> '' THEN CONCAT(' RETURN ', CONVERT(returns USING utf8mb4)) ELSE '' END,
                      ' ', CONVERT(body_utf8 USING utf8mb4)) AS src
          FROM mysql.proc
         WHERE db NOT IN ('mysql', 'information_schema', 'performance_schema', 'sys')) u
  JOIN seq_1_to_1000000 n ON n.seq <= 1 + LENGTH(u.src) - LENGTH(REPLACE(u.src, CHR(10), ''));

CREATE OR REPLACE VIEW user_source AS
SELECT name, type, line, text FROM all_source WHERE owner = UPPER(DATABASE());

-- MariaDB refuses a broken unit outright and records no compile errors: this table holds
-- only the rows that someone inserts as the server would.
CREATE TABLE IF NOT EXISTS stub_errors (
    owner VARCHAR(128) NOT NULL,
    name VARCHAR(128) NOT NULL,
    sequence INT NOT NULL,
    line INT NOT NULL,
    position INT NOT NULL,
    text VARCHAR(4000)
);

CREATE OR REPLACE VIEW all_errors AS
SELECT owner, name, sequence, line, position, text FROM stub_errors;

CREATE OR REPLACE VIEW user_errors AS
SELECT name, sequence, line, position, text FROM stub_errors WHERE owner = UPPER(DATABASE());

CREATE OR REPLACE VIEW all_tab_comments AS
SELECT UPPER(table_schema) AS owner, UPPER(table_name) AS table_name,
       NULLIF(table_comment, '') AS comments
  FROM information_schema.tables
 WHERE table_type IN ('BASE TABLE', 'SYSTEM VERSIONED')
   AND table_schema NOT IN ('mysql', 'information_schema', 'performance_schema', 'sys');

CREATE OR REPLACE VIEW all_tables AS
SELECT owner, table_name FROM all_tab_comments;

CREATE OR REPLACE VIEW all_tab_columns AS
SELECT UPPER(table_schema) AS owner, UPPER(table_name) AS table_name,
       UPPER(column_name) AS column_name, UPPER(data_type) AS data_type,
       ordinal_position AS column_id
  FROM information_schema.columns
 WHERE table_schema NOT IN ('mysql', 'information_schema', 'performance_schema', 'sys');

CREATE OR REPLACE VIEW all_col_comments AS
SELECT UPPER(table_schema) AS owner, UPPER(table_name) AS table_name,
       UPPER(column_name) AS column_name, NULLIF(column_comment, '') AS comments
  FROM information_schema.columns
 WHERE table_schema NOT IN ('mysql', 'information_schema', 'performance_schema', 'sys');

-- Top-level partitions: the first subpartition row of each partition stands for it.
CREATE OR REPLACE VIEW all_tab_partitions AS
SELECT UPPER(table_schema) AS table_owner, UPPER(table_name) AS table_name,
       UPPER(partition_name) AS partition_name, partition_description AS high_value,
       partition_ordinal_position AS partition_position,
       partition_method, subpartition_method, partition_expression
  FROM information_schema.partitions
 WHERE partition_name IS NOT NULL AND COALESCE(subpartition_ordinal_position, 1) = 1
   AND table_schema NOT IN ('mysql', 'information_schema', 'performance_schema', 'sys');

CREATE OR REPLACE VIEW all_part_tables AS
SELECT table_owner AS owner, table_name,
       SUBSTRING_INDEX(REPLACE(partition_method, 'LINEAR ', ''), ' ', 1) AS partitioning_type,
       COALESCE(SUBSTRING_INDEX(REPLACE(subpartition_method, 'LINEAR ', ''), ' ', 1), 'NONE') AS subpartitioning_type
  FROM all_tab_partitions
 WHERE partition_position = 1;

-- Key columns split out of the partition expression, such as "id","d".
CREATE OR REPLACE VIEW all_part_key_columns AS
SELECT p.table_owner AS owner, p.table_name AS name, 'TABLE' AS object_type,
       UPPER(TRIM(REPLACE(REPLACE(SUBSTRING_INDEX(SUBSTRING_INDEX(p.partition_expression, ',', n.seq), ',', -1), '"', ''), '`', ''))) AS column_name,
       n.seq AS column_position
  FROM all_tab_partitions p
  JOIN seq_1_to_1000 n
    ON n.seq <= 1 + LENGTH(p.partition_expression) - LENGTH(REPLACE(p.partition_expression, ',', ''))
 WHERE p.partition_position = 1;
