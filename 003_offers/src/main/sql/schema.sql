-- Schema and seed data of the Offers and Sales application (MariaDB).
-- Booleans are nullable integers: 1 or NULL.

drop table if exists ref_menu_level, ref_menu, ref_user, ref_counter, ref_param, ref_log,
  templates_colsel, templates_param, templates;

create table ref_user (
  id int primary key,
  login_name varchar(64) not null unique,
  user_pass varchar(128),
  user_level varchar(10) not null,
  name varchar(100)
) engine=InnoDB;

create table ref_menu (
  id int primary key,
  menu varchar(30) not null unique,
  childof varchar(30),
  type varchar(10) not null default 'ITEM',
  label varchar(100),
  href varchar(255),
  module varchar(30) not null default 'ALL',
  url varchar(255),
  ord int not null default 0
) engine=InnoDB;

create table ref_menu_level (
  ref_menu_id int not null,
  user_level varchar(10) not null,
  primary key (ref_menu_id, user_level),
  foreign key (ref_menu_id) references ref_menu(id)
) engine=InnoDB;

create table ref_counter (
  table_name varchar(64) not null,
  column_name varchar(64) not null,
  ct int not null,
  primary key (table_name, column_name)
) engine=InnoDB;

create table ref_param (
  name varchar(100) primary key,
  value varchar(1000)
) engine=InnoDB;

create table ref_log (
  id int primary key,
  ref_user_id int,
  log_transid int,
  log_operation char(1),
  log_datetime datetime,
  log_table varchar(255),
  log_column varchar(255),
  log_old_value varchar(4000),
  log_new_value varchar(4000)
) engine=InnoDB;

create table templates (
  id int primary key,
  descr varchar(100) not null,
  url varchar(255) not null
) engine=InnoDB;

create table templates_param (
  id int primary key,
  templates_id int not null,
  table_name varchar(64),
  control_name varchar(64),
  `row_number` int, -- a reserved word: the code names it qualified
  value varchar(1000),
  foreign key (templates_id) references templates(id)
) engine=InnoDB;

create table templates_colsel (
  id int primary key,
  templates_id int not null,
  table_name varchar(64),
  control_name varchar(64),
  include_control int,
  control_pos int,
  control_order int,
  descending int,
  group_order int,
  foreign key (templates_id) references templates(id)
) engine=InnoDB;

-- users: admin/admin (administrator, level 00) and user/user (level 10)
insert into ref_user (id, login_name, user_pass, user_level, name) values
  (1, 'admin', upper(sha2('admin', 256)), '00', 'Administrator'),
  (2, 'user', upper(sha2('user', 256)), '10', 'Jane Sample');

-- menu bar (childof null), its entries and the levels that see them
insert into ref_menu (id, menu, childof, type, label, href, ord) values
  (1, 'main1', null, 'MENU', 'menu_file', null, 1),
  (2, 'erga', null, 'MENU', 'menu_tools', null, 4),
  (3, 'out', null, 'MENU', 'menu_logout', null, 5),
  (11, 'home', 'main1', 'ITEM', 'menu_home', '?f=welcome.xml', 1),
  (31, 'logout', 'out', 'ITEM', 'menu_logout', '?do=logout', 1);
insert into ref_menu_level (ref_menu_id, user_level) values
  (1, '10'), (2, '10'), (3, '10');
