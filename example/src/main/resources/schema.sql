create table if not exists orders (
    id bigint auto_increment primary key,
    customer varchar(64) not null,
    amount decimal(12, 2) not null,
    status varchar(16) not null
);
