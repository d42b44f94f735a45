// Stand-in for Facebook's token check (Facebook sign-in is not rebuilt here): parse-server accepts
// the "facebook" auth data of the sign-in stand-in's account, whose token is fixed in
// stubs/java/com/parse/ParseFacebookUtils.java, and refuses any other token.
const STAND_IN_TOKEN = 'stand-in-facebook-token';

module.exports = {
  validateOptions() {},
  validateAppId() {
    return Promise.resolve();
  },
  validateAuthData(authData) {
    if (authData && authData.id && authData.access_token === STAND_IN_TOKEN) {
      return Promise.resolve();
    }
    return Promise.reject(new Error('Facebook auth is invalid for this user.'));
  },
};
