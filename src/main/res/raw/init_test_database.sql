# Rows for the demo database (wd-files-demo-cache.db). None are shipped: the demo device is written by the app itself.
