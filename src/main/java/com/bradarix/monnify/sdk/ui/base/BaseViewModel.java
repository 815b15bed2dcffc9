/*
 * Base ViewModel for the SDK's screens: the constructor builds a MonnifyService for the
 * environment held by the Monnify singleton, and subscriptions are collected in a
 * CompositeDisposable that is disposed in onCleared. The UI collaborators arrive through init,
 * which then hands off to the subclass's onInit, so anything using the navigator, key provider or
 * UI functions must run after init. Failures reach observers as messages on the errors LiveData.
 */
package com.bradarix.monnify.sdk.ui.base;

import android.os.Bundle;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.bradarix.monnify.sdk.Monnify;
import com.bradarix.monnify.sdk.MonnifyTransactionResponse;
import com.bradarix.monnify.sdk.network.model.response.TransactionResult;
import com.bradarix.monnify.sdk.service.MonnifyService;
import com.bradarix.monnify.sdk.ui.CommonUiFunctions;
import com.bradarix.monnify.sdk.ui.LocalMerchantKeyProvider;
import com.bradarix.monnify.sdk.ui.Navigator;
import com.bradarix.monnify.sdk.util.ErrorMapper;
import com.bradarix.monnify.sdk.util.Logger;

import io.reactivex.disposables.CompositeDisposable;

/**
 * This is the base class for all [ViewModel] used by this SDK.
 * <p>
 * It holds the { Navigator}, [CommonUIFunctions], [LocalMerchantKeyProvider],
 * the [MonnifyService] for the current environment and a container of disposables.
 * <p>
 * It also provides a method to handle throwables and errors.
 */
public abstract class BaseViewModel extends ViewModel {

    private final CompositeDisposable disposables;
    private final MonnifyService service;
    private final MutableLiveData<String> errors = new MutableLiveData<>();
    protected Navigator navigator;
    protected LocalMerchantKeyProvider localMerchantKeyProvider;
    protected CommonUiFunctions commonUIFunctions;
    private String text = "";

    public BaseViewModel() {
        // The Monnify singleton must already be set up before any subclass is constructed; the
        // environment is read once here and fixed for this view model's lifetime.
        service = MonnifyService.Companion.forEnvironment(Monnify.Companion.getInstance().getEnvironment());
        disposables = new CompositeDisposable();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposing cancels every subscription added through getDisposables, so no network
        // callback reaches this view model after it is cleared.
        disposables.dispose();
    }

    public abstract void onInit(Bundle bundle);

    protected final CommonUiFunctions getCommonUIFunctions() {
        return commonUIFunctions;
    }

    protected final CompositeDisposable getDisposables() {
        return disposables;
    }

    public final MutableLiveData<String> getErrors() {
        return errors;
    }

    protected final LocalMerchantKeyProvider getLocalMerchantKeyProvider() {
        return localMerchantKeyProvider;
    }

    protected final Navigator getNavigator() {
        return navigator;
    }

    protected final MonnifyService getService() {
        return service;
    }

    public final String getText() {
        return text;
    }

    protected void handleError(Throwable th) {
        // Relies on init having set commonUIFunctions, so it must only be called after init.
        commonUIFunctions.hideLoading();
        // Uses postValue, so the message can be posted from whichever thread delivers the
        // throwable.
        errors.postValue(ErrorMapper.toMessage(th));
        // Logs the throwable's message with this view model as the source.
        Logger.log$default(Logger.INSTANCE, this, th.getMessage(), null, 4, null);
    }

    public final void init(Bundle bundle, LocalMerchantKeyProvider localMerchantKeyProvider, Navigator navigator, CommonUiFunctions commonUIFunctions) {
        // The collaborators are assigned before onInit runs, so a subclass can use them inside
        // onInit.
        this.localMerchantKeyProvider = localMerchantKeyProvider;
        this.navigator = navigator;
        this.commonUIFunctions = commonUIFunctions;
        onInit(bundle);
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void updatePaymentStatus(TransactionResult transactionResult) {
        Monnify monnify = Monnify.Companion.getInstance();
        // The new status is built from the previous status plus this result, then replaces it on
        // the singleton.
        monnify.setPaymentStatus(MonnifyTransactionResponse.Companion.fromTransaction(monnify.getPaymentStatus(), transactionResult));
    }
}
