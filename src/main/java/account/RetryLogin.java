/*
 * Runnable that resumes AccountHelper.pickGoogleAccount with the owner's task and callback,
 * passing false so no permission is requested again.
 */
package account;

class RetryLogin implements Runnable {
    final GoogleLoginCallback owner;

    RetryLogin(GoogleLoginCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        GoogleLoginCallback outer = this.owner;
        AccountHelper.pickGoogleAccount(outer.task, false, outer.callback);
    }
}
