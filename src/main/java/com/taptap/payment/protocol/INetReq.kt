package com.taptap.payment.protocol

import com.taptap.sdk.servicemanager.ServiceManager

/** The payment modules' network requester, as a service. */
interface INetReq : ServiceManager.Service
