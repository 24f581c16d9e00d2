// Stand-in for the com.victorsima.uber Uber client library, which no registry serves: the REST
// calls of the Uber API that UberAPI makes.
package com.victorsima.uber;

import com.victorsima.uber.model.Prices;
import com.victorsima.uber.model.Products;
import com.victorsima.uber.model.Times;
import com.victorsima.uber.model.request.Request;
import com.victorsima.uber.model.request.RequestBody;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface UberService {

    @GET("/v1/products")
    Products getProducts(@Query("latitude") double latitude, @Query("longitude") double longitude);

    @GET("/v1/estimates/time")
    Times getTimeEstimates(@Query("start_latitude") double startLatitude, @Query("start_longitude") double startLongitude,
                           @Query("customer_uuid") String customerUuid, @Query("product_id") String productId);

    @GET("/v1/estimates/price")
    Prices getPriceEstimates(@Query("start_latitude") double startLatitude, @Query("start_longitude") double startLongitude,
                             @Query("end_latitude") double endLatitude, @Query("end_longitude") double endLongitude);

    @POST("/v1/requests")
    Request postRequest(@Body RequestBody body);

    @GET("/v1/requests/{request_id}")
    Request getRequestDetails(@Path("request_id") String requestId);

    @DELETE("/v1/requests/{request_id}")
    Response deleteRequest(@Path("request_id") String requestId);
}
