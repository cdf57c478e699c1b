-- The app's local database, created on first open. The event's rows arrive through the larger program's sync.
CREATE TABLE events (id TEXT PRIMARY KEY, name TEXT, timezone TEXT);
CREATE TABLE launchers (id TEXT PRIMARY KEY, eventid TEXT, moduletypeid TEXT, title TEXT);
