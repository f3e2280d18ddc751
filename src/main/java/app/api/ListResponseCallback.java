/*
 * Turns an OkHttp response into the list held in the data field of a response envelope, or into
 * null after reporting an error. parseResponse first saves the Authorization header and logs out
 * on HTTP 401. It then reads the body once as text and parses it twice with the Gson stored
 * statically on BaseCallback: a raw pass checks the envelope code, and a typed pass through
 * typeToken pulls out the list. Each failure path calls handleError, which swaps in a message
 * configured in ApiConfig when one exists for the error code.
 */
package app.api;

import android.content.Context;
import android.support.annotation.CallSuper;

import app.account.AccountManager;
import app.base.error.ApiError;
import app.base.net.callback.BaseCallback;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.cardiacscout.model.BaseResponeModel;
import com.brirotro.cardiacscout.model.ResponeModel;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ListResponseCallback<T>  extends BaseCallback<List<? extends T>> {
    /**
     * Holds the full generic envelope type, for example BaseResponeModel<List<String>>, which Gson
     * needs because T is erased at runtime.
     */
    public final TypeToken<BaseResponeModel<List<T>>> typeToken;

    public ListResponseCallback(@NotNull Context context, @NotNull TypeToken<BaseResponeModel<List<T>>> type) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(type, "type");
        this.typeToken = type;
    }

    /**
     * 所有带ResponseModel的请求，若配置了error message，则根据配置取值
     *
     * @param baseHttpError ResponeModel中提取出来的数据
     */
    @CallSuper
    @Override
    public void handleError(@NotNull ApiError baseHttpError) {
        Intrinsics.checkParameterIsNotNull(baseHttpError, "baseHttpError");
        // Only codes with an entry in ApiConfig's error message map are rewritten; any other error
        // keeps the message it was built with. For example, an error with code 500 gets the text
        // of the string resource stored under key 500, if that key exists.
        if (ApiConfig.INSTANCE.getErrorMessages().containsKey(baseHttpError.getCode())) {
            Context ctx = this.context;
            Object messageRes = ApiConfig.INSTANCE.getErrorMessages().get(baseHttpError.getCode());
            // A key that is present with a null value throws a NullPointerException instead of
            // being skipped.
            if (messageRes == null) {
                Intrinsics.throwNpe();
            }

            // The stored value must be a Number holding a string resource id; any other type fails
            // this cast.
            baseHttpError.setMessage(ctx.getString(((Number)messageRes).intValue()));
        }

    }

    /**
     * 解析得到的Response，预期是ResponseModel类，并提取data中的T类，以及登陆相关头部、body中data之外的错误信息。
     * Response有HTTP 200却实则出错的情况，所以需要进一步解析Body获取数据。
     * 返回null一般是出现了error
     *
     * @param response 请求得到的Response
     * @return T ResponseModel，解析出错、Response.body(）为null或者ResponseModel 数据出错则返回null，error详见handleError(BaseHttpError)
     */
    @Nullable
    @Override
    public List<T> parseResponse(@NotNull Response response) throws IOException {
        Intrinsics.checkParameterIsNotNull(response, "response");
        //从头部获取Authorization并保存
        String header = response.headers().get("Authorization");
        AccountManager.Companion accountManager = AccountManager.Companion;
        Context ctx = context;
        Intrinsics.checkExpressionValueIsNotNull(ctx, "context");
        // This runs before any status check, so error responses also pass their header to
        // saveToken, as null when the header is absent.
        accountManager.saveToken(ctx, header);

        // 401单独处理
        if (!response.isSuccessful() && response.code() == 401) {
            accountManager = AccountManager.Companion;
            ctx = context;
            Intrinsics.checkExpressionValueIsNotNull(ctx, "context");
            accountManager.getInstance(ctx).logout();
        }
        //尝试从body获取String，解析出ResponseModel类，它包括错误信息，如果有就handle error
        ResponseBody body = response.body();
        if (body == null) {
            // Body为空
            handleError(new ApiError(this.context));
            return null;

        } else {
            // string() consumes the body, so the text is kept in this local and both Gson passes
            // reuse it.
            String json = body.string();
            ResponeModel model;
            try {
                // The raw pass ignores the data type and only serves to read code and message.
                model = getGson().fromJson(json, BaseResponeModel.class);
            } catch (Exception ex){
                ex.printStackTrace();
                // ResponseModel解析出错，body数据有问题
                handleError(new ApiError(this.context));
                return null;
            }
            // If Gson returns a null model this check is skipped and the typed pass runs; its
            // getCode call on null throws, and the catch reports that as a parse error.
            if (model != null && (model.getCode() != 200)) {
                // ResponseModel非空，且出现了code非200
                if (model.getCode() == 401) {
                    accountManager = AccountManager.Companion;
                    ctx = this.context;
                    Intrinsics.checkExpressionValueIsNotNull(ctx, "context");
                    accountManager.getInstance(ctx).logout();
                } else {
                    handleError(new ApiError(model.getCode(), model.getMessage()));
                }
                return null;
            } else {
                try {
                    // The typed pass uses typeToken so the data field is built as a List of T
                    // instead of untyped values.
                    BaseResponeModel baseResponeModel = (BaseResponeModel) getGson().fromJson(json, this.typeToken.getType());
                    if (baseResponeModel.getCode() == 200) {
                        return (List) baseResponeModel.getData();
                    } else {
                        handleError(new ApiError(baseResponeModel.getCode(), baseResponeModel.getMessage()));
                        return null;
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                    // 解析出错，body数据有问题
                    handleError(new ApiError(this.context));
                    return null;
                }
            }
        }
    }

    /**
     * Writes the static Gson declared on BaseCallback, the same field that ResponseModelCallback
     * and TypedResponseCallback read, so one instance set here serves them all.
     */
    public static final void setGson(Gson gson) {
        BaseCallback.gson = gson;
    }
    public static final Gson getGson(){
        return BaseCallback.gson;
    }
}
