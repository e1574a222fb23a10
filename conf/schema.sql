-- Tables of the legacy order interface (PostgreSQL). One set per configured operator.
CREATE TABLE IF NOT EXISTS ordwth (
  rec_num integer PRIMARY KEY, date varchar(8), time varchar(8), reff varchar(10), acc varchar(10),
  stock varchar(6), bs varchar(1), price varchar(8), qty varchar(8), status varchar(1),
  owflag varchar(3), ordrec varchar(10), firmid varchar(5), checkord bytea, branchid varchar(5),
  bcan varchar(20));
CREATE TABLE IF NOT EXISTS ordwth2 (
  rec_num integer PRIMARY KEY, date varchar(8), time varchar(8), reff varchar(10), acc varchar(10),
  stock varchar(6), bs varchar(1), price varchar(8), qty varchar(8), status varchar(1),
  qty2 varchar(8), remark varchar(50), status1 varchar(1), teordernum varchar(10),
  owflag varchar(3), ordrec varchar(10), firmid varchar(5), checkord bytea, branchid varchar(5),
  bcan varchar(20));
CREATE TABLE IF NOT EXISTS cjhb (
  gddm varchar(10), gdxm varchar(8), bcrq varchar(8), cjbh integer, gsdm varchar(5),
  cjsl varchar(10), bcye varchar(10), zqdm varchar(6), sbsj varchar(8), cjsj varchar(8),
  cjjg varchar(8), cjje varchar(17), sqbh varchar(10), bs varchar(1), mjbh varchar(10));
CREATE TABLE IF NOT EXISTS tdgw_ordwth (LIKE ordwth INCLUDING ALL);
CREATE TABLE IF NOT EXISTS tdgw_ordwth2 (LIKE ordwth2 INCLUDING ALL);
CREATE TABLE IF NOT EXISTS ordwth_2 (LIKE ordwth INCLUDING ALL);
CREATE TABLE IF NOT EXISTS ordwth2_2 (LIKE ordwth2 INCLUDING ALL);
CREATE TABLE IF NOT EXISTS cjhb_2 (LIKE cjhb INCLUDING ALL);
