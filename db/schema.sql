-- The table that storage.DataBase fills and queries: one row per code, Data holding the points
-- of that code as "x,y,z;" entries.
CREATE TABLE IF NOT EXISTS info (
  Hcode bigint NOT NULL,
  Lcode bigint NOT NULL,
  Time timestamp NULL,
  Data longtext,
  PRIMARY KEY (Hcode, Lcode)
);
