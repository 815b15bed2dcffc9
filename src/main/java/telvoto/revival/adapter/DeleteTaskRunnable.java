/*
 * Background job for the Delete Timeline menu item: when it runs, it looks up the row's UploadJob
 * by the holder's current position and passes its ref to StatusAdapter2.deleteStatus.
 */
package telvoto.revival.adapter;

class DeleteTaskRunnable implements Runnable {
    final OptionsItemListener optionsItemListener;

    DeleteTaskRunnable(OptionsItemListener optionsItemListener){
        this.optionsItemListener = optionsItemListener;
    }
    @Override
    public void run() {
        optionsItemListener.clickListener.adapter.deleteStatus(optionsItemListener.clickListener.adapter.statuses.get(optionsItemListener.clickListener.holder.getAdapterPosition()).ref);
    }
}
