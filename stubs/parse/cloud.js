// Cloud code of the app's Parse backend.

// A like whose reverse like exists is a match on both.
Parse.Cloud.afterSave('UserRelation', async (request) => {
  const like = request.object;
  if (like.get('match')) {
    return;
  }
  const reverse = await new Parse.Query('UserRelation')
    .equalTo('user1', like.get('user2'))
    .equalTo('user2', like.get('user1'))
    .first({ useMasterKey: true });
  if (reverse) {
    reverse.set('match', true);
    await reverse.save(null, { useMasterKey: true });
    like.set('match', true);
    await like.save(null, { useMasterKey: true });
  }
});

// PostgreSQL's adapter orders a "near" query by distance and drops the query's own order; a query
// that gives an order (nearby people, VIPs first) gets the same circle without that distance order.
Parse.Cloud.beforeFind('UserDetails', (request) => {
  const where = request.query._where || {};
  const near = where.coord && where.coord.$nearSphere;
  if (near && request.query._order && request.query._order.length && where.coord.$maxDistance !== undefined) {
    where.coord = { $geoWithin: { $centerSphere: [[near.longitude, near.latitude], where.coord.$maxDistance] } };
  }
});
