-- golog 的 ClickHouse 表: 列与 clickHouse.DatabaseCkImpl 的插入列一致; 库名 golog 即 ClickHouseBackendFacotry.get 的 databaseName
-- 应用: clickhouse-client --multiquery < clickhouse-schema.sql
SET allow_experimental_map_type = 1;

CREATE DATABASE IF NOT EXISTS golog;

CREATE TABLE IF NOT EXISTS golog.ModelPO_QueryDTO_all (
    `_id` String,
    modelId String,
    `_class` String,
    modelName String,
    createTimestamp DateTime,
    modelIndex Array(String),
    entity Map(String, String)
) ENGINE = MergeTree ORDER BY createTimestamp;

CREATE TABLE IF NOT EXISTS golog.ModelLog_QueryDTO_all (
    `_id` String,
    modelName String,
    modelId String,
    `sequence` Int64,
    stackTrace Array(String),
    tableName String,
    prev Map(String, String),
    curr Map(String, String),
    app String,
    uuid String,
    mills Int64,
    createTimestamp DateTime,
    `_class` String
) ENGINE = MergeTree ORDER BY createTimestamp;

CREATE TABLE IF NOT EXISTS golog.ActionLog_QueryDTO_all (
    `_id` String,
    controllerClass String,
    controllerRequest Array(String),
    controllerResponse String,
    operation String,
    context Map(String, String),
    contextIndex Array(String),
    controller String,
    app String,
    uuid String,
    mills Int64,
    createTimestamp DateTime,
    `_class` String,
    controllerName Nullable(String),
    controllerPath Nullable(String)
) ENGINE = MergeTree ORDER BY createTimestamp;

CREATE TABLE IF NOT EXISTS golog.OperationLog_QueryDTO_all (
    `_id` String,
    service String,
    serviceClass String,
    modelName String,
    modelId String,
    relationNames Array(String),
    relationIds Array(String),
    operations Array(String),
    notes Array(String),
    note String,
    context Map(String, String),
    contextIndex Array(String),
    controller String,
    app String,
    uuid String,
    mills Int64,
    createTimestamp DateTime,
    `_class` String
) ENGINE = MergeTree ORDER BY createTimestamp;

CREATE TABLE IF NOT EXISTS golog.DetailLog_QueryDTO_all (
    `_id` String,
    modelName String,
    modelId String,
    relationNames Array(String),
    relationIds Array(String),
    operations Array(String),
    notes Array(String),
    stackTrace Array(String),
    context Map(String, String),
    contextIndex Array(String),
    app String,
    uuid String,
    mills Int64,
    createTimestamp DateTime,
    `_class` String,
    controller String
) ENGINE = MergeTree ORDER BY createTimestamp;

CREATE TABLE IF NOT EXISTS golog.StackLog_QueryDTO_all (
    `_id` String,
    `sequence` Int64,
    stackTrace Array(String),
    className String,
    methodName String,
    declareParamTypes Array(String),
    actualParamTypes Array(String),
    parameters Array(String),
    `returns` String,
    app String,
    uuid String,
    mills Int64,
    createTimestamp DateTime,
    `_class` String
) ENGINE = MergeTree ORDER BY createTimestamp;

CREATE TABLE IF NOT EXISTS golog.InvokeLog_QueryDTO_all (
    `_id` String,
    `type` String,
    api String,
    `index` Array(String),
    requests Array(String),
    response String,
    app String,
    uuid String,
    mills Int64,
    createTimestamp DateTime,
    `_class` String,
    service String,
    serviceClass String
) ENGINE = MergeTree ORDER BY createTimestamp;

CREATE TABLE IF NOT EXISTS golog.SecondaryInvokeLog_QueryDTO_all (
    `_id` String,
    `type` String,
    api String,
    `index` Array(String),
    requests Array(String),
    response String,
    app String,
    uuid String,
    mills Int64,
    createTimestamp DateTime,
    `_class` String,
    service String,
    serviceClass String
) ENGINE = MergeTree ORDER BY createTimestamp;
