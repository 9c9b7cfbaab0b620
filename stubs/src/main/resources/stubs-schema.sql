-- Stand-in for the host platform: tables and columns of the raw SQL the parts run (embedded H2).
create table t_meta_formdesign (fid varchar(64) primary key, fbizappid varchar(64));
create table t_meta_bizcloud (fid varchar(64) primary key, fvisible char(1) default '1', fseq int default 0);
create table t_meta_bizcloud_l (fid varchar(64), flocaleid varchar(16), fname varchar(255));
create table t_meta_bizapp (fid varchar(64) primary key, fbizcloudid varchar(64), fmasterid varchar(64),
    fvisible char(1) default '1', fdeploystatus char(1) default '2');
create table t_meta_entitydesign (fid varchar(64) primary key, fnumber varchar(128), fmodeltype varchar(64),
    fistemplate char(1) default '0');
create table t_meta_bizunitrelform (fformid varchar(64), fbizappid varchar(64));
create table t_meta_mainentityinfo (fid varchar(64) primary key, fdentityid varchar(64), fcodenumber char(1) default '0',
    fistemplate char(1) default '0', fmodeltype varchar(64));
create table t_meta_mainentityinfo_l (fid varchar(64), flocaleid varchar(16), fname varchar(255));
