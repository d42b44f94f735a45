// The app's Parse backend, started by ../start.sh: the real parse-server from the npm registry on
// PostgreSQL with PostGIS, files kept on disk (in ./files), and Facebook's token check answered by
// the sign-in stand-in (facebook-auth.js).
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = Number(process.env.PARSE_PORT || 1337);

const server = new ParseServer({
  appId: 'flirt',
  clientKey: 'flirt-client-key',
  masterKey: 'flirt-master-key',
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://flirt:flirt@localhost:5432/flirt',
  serverURL: `http://localhost:${port}/parse`,
  allowClientClassCreation: true,
  // Cloud code reaches the server over HTTP: direct access fails to route queries in this version.
  directAccess: false,
  filesAdapter: new FSFilesAdapter(),
  auth: { facebook: { module: path.join(__dirname, 'facebook-auth.js') } },
  cloud: path.join(__dirname, 'cloud.js'),
});

server.start().then(() => {
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, 'localhost', () => console.log(`parse-server on http://localhost:${port}/parse`));
});
