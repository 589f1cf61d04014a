-- Schema and seed data of the Offers and Sales application (MariaDB).
-- Booleans are nullable integers: 1 or NULL.

drop table if exists attachment, invoice, offer, project, customer_email, customer;
drop table if exists ref_menu_level, ref_menu, ref_user, ref_counter, ref_param, ref_log,
  templates_colsel, templates_param, templates;

create table ref_user (
  id int primary key,
  login_name varchar(64) not null unique,
  user_pass varchar(128),
  user_level varchar(10) not null,
  name varchar(100),
  email varchar(200),
  email_signature varchar(1000)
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
  id int auto_increment primary key,
  ref_menu_id int not null,
  user_level varchar(10) not null,
  unique (ref_menu_id, user_level),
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

-- the offers module
create table customer (
  id int primary key,
  user_code varchar(20) not null unique,
  name varchar(200)
) engine=InnoDB;

create table customer_email (
  id int primary key,
  customer_id int not null,
  email_type int not null, -- 1 quote, 2 invoice, 3 default
  mailto varchar(1000),
  mailcc varchar(1000),
  mailbcc varchar(1000),
  greeting varchar(500),
  foreign key (customer_id) references customer(id)
) engine=InnoDB;

create table project (
  id int primary key,
  customer_id int,
  user_code varchar(20),
  descr varchar(200),
  pdfform varchar(200),
  notes varchar(4000),
  invcustomer_id int,
  closed int null,
  foreign key (customer_id) references customer(id),
  foreign key (invcustomer_id) references customer(id)
) engine=InnoDB;

create table offer (
  id int auto_increment primary key,
  project_id int not null,
  ref_user_id int,
  user_code varchar(40) unique,
  date_in date,
  title varchar(200),
  accepted int null,
  closed int null,
  maintenance int null,
  customer_id int,
  invcustomer_id int,
  notes varchar(4000),
  foreign key (project_id) references project(id)
) engine=InnoDB;

create table invoice (
  id int auto_increment primary key,
  offer_id int not null,
  invoice_no varchar(20) unique,
  inv_date date,
  foreign key (offer_id) references offer(id)
) engine=InnoDB;

create table attachment (
  id int auto_increment primary key,
  offer_id int not null,
  invoice_id int null,
  attach_type int not null, -- 1 analysis, 2 quote, 3 invoice, above 10 the user's
  subdir varchar(255),
  filename varchar(255),
  locked_by int null,
  foreign key (offer_id) references offer(id)
) engine=InnoDB;

-- users: admin/admin (administrator, level 00) and user/user (level 10)
insert into ref_user (id, login_name, user_pass, user_level, name, email) values
  (1, 'admin', upper(sha2('admin', 256)), '00', 'Administrator', 'admin@localhost'),
  (2, 'user', upper(sha2('user', 256)), '10', 'Jane Sample', null);

-- menu bar (childof null), its entries and the levels that see them
insert into ref_menu (id, menu, childof, type, label, href, ord) values
  (1, 'main1', null, 'MENU', 'menu_file', null, 1),
  (2, 'erga', null, 'MENU', 'menu_tools', null, 4),
  (3, 'out', null, 'MENU', 'menu_logout', null, 5),
  (4, 'sys', null, 'MENU', 'menu_system', null, 3),
  (5, 'rep', null, 'MENU', 'menu_reports', null, 2),
  (11, 'home', 'main1', 'ITEM', 'menu_home', '?f=welcome.xml', 1),
  (12, 'customers', 'main1', 'ITEM', 'menu_customers', '?f=offers/customer.xml', 2),
  (13, 'custprojects', 'main1', 'ITEM', 'menu_customer_projects', '?f=offers/customer_project.xml', 3),
  (14, 'projects', 'main1', 'ITEM', 'menu_projects', '?f=offers/project.xml', 4),
  (15, 'offers', 'main1', 'ITEM', 'menu_offers', '?f=offers/offer.xml', 5),
  (16, 'password', 'erga', 'ITEM', 'menu_password', '?f=password.xml', 1),
  (41, 'users', 'sys', 'ITEM', 'menu_users', '?f=users.xml', 1),
  (42, 'menu', 'sys', 'ITEM', 'menu_menu', '?f=menu.xml', 2),
  (43, 'counters', 'sys', 'ITEM', 'menu_counters', '?f=ref_counter.xml', 3),
  (44, 'parameters', 'sys', 'ITEM', 'menu_parameters', '?f=ref_param.xml', 4),
  (45, 'loggers', 'sys', 'ITEM', 'menu_loggers', '?f=log4j.xml', 5),
  (46, 'logfile', 'sys', 'ITEM', 'menu_logfile', '?f=logfile.xml', 6),
  (47, 'properties', 'sys', 'ITEM', 'menu_properties', '?f=properties.xml', 7),
  (48, 'textfile', 'sys', 'ITEM', 'menu_textfile', '?f=textfile.xml', 8),
  (31, 'logout', 'out', 'ITEM', 'menu_logout', '?do=logout', 1),
  (51, 'results', 'rep', 'ITEM', 'menu_results', '?f=offers/results.xml', 1),
  (52, 'reportfull', 'rep', 'ITEM', 'menu_report_full', '?f=offers/report_full.xml', 2),
  (53, 'peryear', 'rep', 'ITEM', 'menu_report_per_customer', '?f=offers/report_per_customer.xml&do=REPORT&output=PDF', 3),
  (54, 'audit', 'rep', 'ITEM', 'menu_audit', '?f=ref_audit_report.xml', 4),
  -- forms reached from the offer form only: under no menu, so not shown, and open to every level
  (91, 'offerprint', 'none', 'ITEM', null, '?f=offers/offer_print.xml', 1),
  (92, 'invoiceprint', 'none', 'ITEM', null, '?f=offers/invoice_print.xml', 2),
  (93, 'attachment', 'none', 'ITEM', null, '?f=offers/attachment.xml', 3),
  (94, 'attachdownload', 'none', 'ITEM', null, '?f=offers/attachment_download.xml', 4);
insert into ref_menu_level (ref_menu_id, user_level) values
  (1, '10'), (2, '10'), (3, '10'), (4, '00'), (5, '10');

-- invoice numbers E-nnnnn count from here
insert into ref_counter (table_name, column_name, ct) values ('Invoice', 'Counter', 0);
