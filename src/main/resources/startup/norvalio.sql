-- Run once by DefaultData on the first start, after Hibernate has made the tables.
-- Nothing to add: every table and row the code reads is made by an entity or by DefaultData.
-- (A script without any statement is refused by the script runner, so it holds one that changes nothing.)
SELECT 1;
