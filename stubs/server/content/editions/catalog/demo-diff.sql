-- richie-sqlite-diff-merged: {"previous_issues_hash":"demo-1"}
UPDATE issues SET name = 'Demo Daily 2/2024 (corrected)' WHERE uuid = '5f0c1f4e-2b7a-4c1e-9a51-0d3c6e7a1b02';
INSERT INTO issues_ext VALUES ('5f0c1f4e-2b7a-4c1e-9a51-0d3c6e7a1b02', 'The second issue.', NULL);
UPDATE meta SET value = 'demo-2' WHERE key = 'issues_hash';
UPDATE meta SET value = '2' WHERE key = 'generation';
INSERT INTO meta VALUES ('previous_issues_hash', 'demo-1');
