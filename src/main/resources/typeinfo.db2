# Column types of the schema compare (TypeInfoMap) on DB2: type name (lower case),number of parameters
bigint,0
blob,1
char,1
clob,1
date,0
dbclob,1
decimal,2
double,0
graphic,1
integer,0
long varchar,0
real,0
smallint,0
time,0
timestamp,0
varchar,1
vargraphic,1
