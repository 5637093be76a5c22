-- Catalog of the made-up organization "demo": two issues of the product "daily".
CREATE TABLE issues (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, product_tag TEXT NOT NULL, product_name TEXT NOT NULL, org_tag TEXT NOT NULL, published_at TEXT NOT NULL, package_version INTEGER NOT NULL, metadata_version INTEGER NOT NULL, is_available_free INTEGER NOT NULL, cover_url TEXT, cover_width INTEGER, cover_height INTEGER);
CREATE TABLE issues_ext (uuid TEXT PRIMARY KEY, description TEXT, featured_until TEXT);
CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO issues VALUES ('5f0c1f4e-2b7a-4c1e-9a51-0d3c6e7a1b01', 'Demo Daily 1/2024', 'daily', 'Demo Daily', 'demo', '2024-05-01T06:00:00+00:00', 1, 1, 1, '${BASE}/editions/covers/5f0c1f4e-2b7a-4c1e-9a51-0d3c6e7a1b01.jpg', 300, 400);
INSERT INTO issues VALUES ('5f0c1f4e-2b7a-4c1e-9a51-0d3c6e7a1b02', 'Demo Daily 2/2024', 'daily', 'Demo Daily', 'demo', '2024-05-02T06:00:00+00:00', 1, 1, 0, '${BASE}/editions/covers/5f0c1f4e-2b7a-4c1e-9a51-0d3c6e7a1b02.jpg', 300, 400);
INSERT INTO issues_ext VALUES ('5f0c1f4e-2b7a-4c1e-9a51-0d3c6e7a1b01', 'The free first issue.', NULL);
INSERT INTO meta VALUES ('issues_hash', 'demo-1');
INSERT INTO meta VALUES ('generation', '1');
