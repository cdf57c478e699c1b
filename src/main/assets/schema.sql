-- The app's local database, created on first open. The event's rows arrive through the larger program's sync.
CREATE TABLE events (id TEXT PRIMARY KEY, name TEXT, timezone TEXT);
CREATE TABLE launchers (id TEXT PRIMARY KEY, eventid TEXT, moduletypeid TEXT, title TEXT);
CREATE TABLE map (id TEXT PRIMARY KEY, parentId TEXT, eventid TEXT, title TEXT, imageurl TEXT, width TEXT, height TEXT, x1 TEXT, y1 TEXT);
CREATE TABLE mapv2 (id TEXT PRIMARY KEY, mapid TEXT, zoomlevel TEXT, imageurl TEXT);
CREATE TABLE exhibitors (id TEXT PRIMARY KEY, eventid TEXT, mapid TEXT, name TEXT, x1 TEXT, y1 TEXT);
CREATE TABLE groups (id TEXT PRIMARY KEY, eventid TEXT, parentid TEXT, name TEXT);
CREATE TABLE groupitems (groupid TEXT, itemid TEXT, itemtable TEXT);
CREATE TABLE sessions (id TEXT PRIMARY KEY, eventid TEXT, name TEXT, mapid TEXT, xpos TEXT, ypos TEXT);
CREATE TABLE indoor_routing_points (id TEXT PRIMARY KEY, mapid TEXT, x REAL, y REAL);
CREATE TABLE indoor_routing_paths (id TEXT PRIMARY KEY, eventid TEXT, startpointid TEXT, endpointid TEXT);
CREATE TABLE ad (id TEXT PRIMARY KEY, eventid TEXT);
CREATE TABLE registrant (id TEXT PRIMARY KEY, firstname TEXT, name TEXT, company TEXT, imageurl TEXT);
