-- Tables and procedures that the SQL of Meybee reads and writes (MariaDB).
-- Load with: mariadb -uroot -h127.0.0.1 meybee < schema.sql

CREATE TABLE IF NOT EXISTS users (
    player VARCHAR(36) NOT NULL PRIMARY KEY,
    last_name VARCHAR(16) NOT NULL,
    last_name_update BIGINT NOT NULL DEFAULT 0,
    texture_value TEXT,
    texture_signature TEXT
);

CREATE TABLE IF NOT EXISTS language (
    player VARCHAR(36) NOT NULL PRIMARY KEY,
    value VARCHAR(35) NOT NULL
);

CREATE TABLE IF NOT EXISTS nicks (
    uuid VARCHAR(36) NOT NULL PRIMARY KEY,
    name VARCHAR(16) NOT NULL,
    skin_value TEXT,
    skin_signature TEXT
);

CREATE TABLE IF NOT EXISTS active_nicks (
    player VARCHAR(36) NOT NULL PRIMARY KEY,
    nick_uuid VARCHAR(36) NOT NULL,
    nick_name VARCHAR(16) NOT NULL,
    nick_group VARCHAR(64),
    nick_skin_value TEXT,
    nick_skin_signature TEXT
);

CREATE TABLE IF NOT EXISTS nick_settings (
    player VARCHAR(36) NOT NULL PRIMARY KEY,
    permanent_nick BOOLEAN NOT NULL,
    auto_nick BOOLEAN NOT NULL,
    preferred_group_name VARCHAR(64),
    unnick_eog BOOLEAN NOT NULL,
    reveal_nicked_players BOOLEAN NOT NULL,
    show_hint BOOLEAN NOT NULL,
    streaming BOOLEAN NOT NULL
);

CREATE TABLE IF NOT EXISTS currencies (
    player VARCHAR(36) NOT NULL,
    type VARCHAR(64) NOT NULL,
    value INT NOT NULL,
    PRIMARY KEY (player, type)
);

CREATE TABLE IF NOT EXISTS rate_limits (
    player VARCHAR(36) NOT NULL,
    limit_key VARCHAR(64) NOT NULL,
    time BIGINT NOT NULL,
    duration BIGINT NOT NULL,
    INDEX (player)
);

CREATE TABLE IF NOT EXISTS playtime (
    player VARCHAR(36) NOT NULL,
    type VARCHAR(64) NOT NULL,
    time_key BIGINT NOT NULL,
    time BIGINT NOT NULL,
    PRIMARY KEY (player, type, time_key)
);

CREATE TABLE IF NOT EXISTS offline_messages (
    player VARCHAR(36) NOT NULL,
    type VARCHAR(64) NOT NULL,
    args TEXT NOT NULL,
    time BIGINT NOT NULL,
    INDEX (player)
);

CREATE TABLE IF NOT EXISTS user_log (
    player VARCHAR(36) NOT NULL,
    time BIGINT NOT NULL,
    action VARCHAR(64) NOT NULL,
    context TEXT,
    INDEX (player)
);

CREATE TABLE IF NOT EXISTS permission_groups (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    weight INT NOT NULL,
    name VARCHAR(64) NOT NULL,
    prefix VARCHAR(255),
    raw_prefix VARCHAR(255),
    short_prefix VARCHAR(255),
    legacy_prefix VARCHAR(255),
    legacy_color_code CHAR(1) NOT NULL,
    color VARCHAR(32) NOT NULL,
    add_color_to_prefix BOOLEAN NOT NULL,
    type VARCHAR(16) NOT NULL
);

CREATE TABLE IF NOT EXISTS permission_group_color_transitions (
    group_id VARCHAR(64) NOT NULL PRIMARY KEY,
    first_color VARCHAR(32) NOT NULL,
    second_color VARCHAR(32) NOT NULL,
    ticks_to_finish INT NOT NULL,
    idle_ticks INT NOT NULL,
    percentage_ignore_min DOUBLE NOT NULL,
    percentage_ignore_max DOUBLE NOT NULL,
    direction VARCHAR(16) NOT NULL,
    include_prefix BOOLEAN NOT NULL
);

CREATE TABLE IF NOT EXISTS stat_resets (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    player VARCHAR(36) NOT NULL,
    timestamp BIGINT NOT NULL,
    category VARCHAR(64) NOT NULL,
    recover_timestamp BIGINT
);

-- Archived rows of <category>_data and <category>_scores, tagged with their stat_resets id.
CREATE TABLE IF NOT EXISTS resetted_data (
    player VARCHAR(36) NOT NULL,
    time_key BIGINT NOT NULL,
    stat_key VARCHAR(64) NOT NULL,
    stat_value INT NOT NULL,
    reset_id INT NOT NULL,
    INDEX (reset_id)
);

CREATE TABLE IF NOT EXISTS resetted_scores (
    player VARCHAR(36) NOT NULL,
    time_key BIGINT NOT NULL,
    score INT NOT NULL,
    reset_id INT NOT NULL,
    INDEX (reset_id)
);

-- Ranking over <category>_scores. A bound of -1 is open; the others are exclusive, as in
-- StatsPublisher. getRanks gives the rows of ranks p_offset + 1 to p_to, best first.
DELIMITER //

CREATE OR REPLACE PROCEDURE getRanks(IN p_category VARCHAR(64), IN p_offset INT, IN p_to INT, IN p_min BIGINT, IN p_max BIGINT)
BEGIN
    SET @ranks_sql = CONCAT('SELECT player, SUM(score) AS total_score FROM `', REPLACE(p_category, '`', '``'),
        '_scores` WHERE (? = -1 OR time_key > ?) AND (? = -1 OR time_key < ?)',
        ' GROUP BY player ORDER BY total_score DESC, player LIMIT ?, ?');
    SET @ranks_min = p_min, @ranks_max = p_max, @ranks_offset = p_offset, @ranks_count = GREATEST(p_to - p_offset, 0);
    PREPARE ranks_statement FROM @ranks_sql;
    EXECUTE ranks_statement USING @ranks_min, @ranks_min, @ranks_max, @ranks_max, @ranks_offset, @ranks_count;
    DEALLOCATE PREPARE ranks_statement;
END //

CREATE OR REPLACE PROCEDURE getRank(IN p_category VARCHAR(64), IN p_player VARCHAR(36), IN p_min BIGINT, IN p_max BIGINT)
BEGIN
    SET @rank_sql = CONCAT('SELECT pRank FROM (SELECT player, RANK() OVER (ORDER BY SUM(score) DESC) AS pRank FROM `',
        REPLACE(p_category, '`', '``'), '_scores` WHERE (? = -1 OR time_key > ?) AND (? = -1 OR time_key < ?)',
        ' GROUP BY player) ranks WHERE player = ?');
    SET @rank_min = p_min, @rank_max = p_max, @rank_player = p_player;
    PREPARE rank_statement FROM @rank_sql;
    EXECUTE rank_statement USING @rank_min, @rank_min, @rank_max, @rank_max, @rank_player;
    DEALLOCATE PREPARE rank_statement;
END //

DELIMITER ;
