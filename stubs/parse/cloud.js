// Cloud code of the app's Parse backend: a like whose reverse like exists is a match on both.
Parse.Cloud.afterSave('UserRelation', async (request) => {
  const like = request.object;
  const reverse = await new Parse.Query('UserRelation')
    .equalTo('user1', like.get('user2'))
    .equalTo('user2', like.get('user1'))
    .first({ useMasterKey: true });
  if (reverse && !like.get('match')) {
    reverse.set('match', true);
    like.set('match', true);
    await Parse.Object.saveAll([reverse, like], { useMasterKey: true });
  }
});
