/*
 * Background job for the Approve Timeline menu item: when it runs, it looks up the row's UploadJob
 * by the holder's current position and passes its ref to StatusAdapter2.approveStatus.
 */
package telvoto.revival.adapter;

class ApproveTaskRunnable implements Runnable {
    final OptionsItemListener optionsItemListener;

    ApproveTaskRunnable(OptionsItemListener optionsItemListener){
        this.optionsItemListener = optionsItemListener;
    }
    @Override
    public void run() {
        optionsItemListener.clickListener.adapter.approveStatus(optionsItemListener.clickListener.adapter.statuses.get(optionsItemListener.clickListener.holder.getAdapterPosition()).ref);
    }
}
